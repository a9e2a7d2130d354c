/*
 * Checks a project against a board definition and turns each problem into a message for the user.
 * projectIssues collects pin checks, the program count and slot range, the PWM pin limit, the
 * encoded config size and each program's step issues. programIssues converts a program's steps to
 * wire form and runs checkSteps with mode and name lookups taken from the project and board.
 * widgetIssue decides, per widget type, whether a control can act, and reuses programIssues for
 * buttons that run a program. Nothing is stored between calls.
 */
package com.lanlano.app.core

/**
 * Stateless validation rules for boards, projects and programs.
 */
object Validation {

    /** Does [config] describe a pin that this [board] actually has, in a supported mode? */
    fun pinIssues(board: BoardDef, config: PinConfig): List<String> {
        // Checks stop at the first failure, so each pin config yields at most one message.
        val pin = board.pinByGpio(config.gpio)
            ?: return listOf("GPIO${config.gpio} does not exist on the ${board.name}.")
        if (!pin.configurable) return listOf("${pin.label} cannot be configured: ${pin.summary}")
        if (config.mode !in board.modesFor(pin)) {
            return listOf("${pin.label} does not support \"${config.mode.title}\".")
        }
        return emptyList()
    }

    /**
     * Checks a program's wire steps: value ranges, pin modes, block nesting and
     * unmatched Ends. Issues are sorted by step index.
     */
    fun checkSteps(
        steps: List<WireStep>,
        modeOf: (Int) -> PinMode,
        nameOf: (Int) -> String,
        maxSteps: Int = Limits.MAX_STEPS,
    ): List<Issue> {
        val out = mutableListOf<Issue>()
        // The size issue is filed at index maxSteps, so after sorting it sits among the step
        // issues: 50 steps on a 48-step board report it as block 49 in projectIssues. Every step
        // is still checked.
        if (steps.size > maxSteps) out += Issue(maxSteps, "A program can have at most $maxSteps blocks on this board.")
        // End always pops the most recent opener, which is how each End is matched to its Repeat
        // or If.
        val openBlocks = ArrayDeque<Int>()     // repeat/if indices still waiting for their End
        fun depth() = openBlocks.size
        steps.forEachIndexed { i, step ->
            when (step.op) {
                "repeat" -> {
                    // A bad count does not stop the block from opening, so its End still matches.
                    if (step.n !in 1..Limits.MAX_REPEAT) out += Issue(i, "Repeat count must be 1 to 10000.")
                    openBlocks.addLast(i)
                }
                "toggle", "set" -> {
                    // The value check and the pin check are independent, so one Set step can
                    // produce two issues at the same index.
                    if (step.op == "set" && step.v != 0 && step.v != 1) out += Issue(i, "Value must be HIGH or LOW.")
                    when {
                        // A negative gpio is caught first, so modeOf and nameOf are never called
                        // with it.
                        step.gpio < 0 -> out += Issue(i, "Choose a pin.")
                        modeOf(step.gpio) != PinMode.OUTPUT ->
                            out += Issue(i, "${nameOf(step.gpio)} is not set up as a digital output.")
                    }
                }
                "if" -> {
                    // Only UNUSED, PWM and ANALOG pins are rejected, so any other mode, outputs
                    // included, is accepted as a condition.
                    if (step.v != 0 && step.v != 1) out += Issue(i, "Condition must be HIGH or LOW.")
                    when {
                        step.gpio < 0 -> out += Issue(i, "Choose a pin.")
                        modeOf(step.gpio) == PinMode.UNUSED ->
                            out += Issue(i, "${nameOf(step.gpio)} is not configured.")
                        modeOf(step.gpio) == PinMode.PWM ->
                            out += Issue(i, "${nameOf(step.gpio)} is a PWM output and has no HIGH/LOW state.")
                        modeOf(step.gpio) == PinMode.ANALOG ->
                            out += Issue(i, "${nameOf(step.gpio)} is an analog input and has no HIGH/LOW state.")
                    }
                    openBlocks.addLast(i)
                }
                "end" -> {
                    // An unmatched End is reported and leaves the stack unchanged.
                    if (openBlocks.isEmpty()) out += Issue(i, "This End has no Repeat or If above it.")
                    else openBlocks.removeLast()
                }
                "pwm" -> {
                    when {
                        step.gpio < 0 -> out += Issue(i, "Choose a pin.")
                        modeOf(step.gpio) != PinMode.PWM ->
                            out += Issue(i, "${nameOf(step.gpio)} is not set up as a PWM output.")
                    }
                    // The range check runs whatever the pin check found.
                    if (step.v !in 0..Limits.PWM_MAX) out += Issue(i, "PWM value must be 0 to 1023.")
                }
                "wait" -> {
                    // Wait is in milliseconds, and 3,600,000 ms is one hour.
                    if (step.ms !in Limits.MIN_WAIT_MS..Limits.MAX_WAIT_MS) out += Issue(i, "Wait must be between 1 ms and 1 hour.")
                }
                else -> out += Issue(i, "Unknown block \"${step.op}\".")
            }
            // Depth is read after the step is handled, so an opener counts itself: a fifth nested
            // Repeat reaches depth 5 and is flagged, and so is every step inside it, while an End
            // closing that block drops the depth before the check.
            if (depth() > Limits.MAX_DEPTH) out += Issue(i, "Blocks are nested too deep (max 4).")
        }
        // Blocks still open at the end are reported at the block that opened them.
        openBlocks.forEach { out += Issue(it, "This block is missing its End.") }
        // sortedBy is stable, so issues at the same index keep the order they were added, and the
        // missing-End issues appended last move up to their openers.
        return out.sortedBy { it.step }
    }

    /** [checkSteps] against the wire representation of a program. */
    fun programIssues(project: Project, board: BoardDef, program: Program): List<Issue> =
        checkSteps(
            steps = program.steps.map { Protocol.toWire(it) },
            modeOf = { project.modeOf(it) },
            nameOf = { board.pinByGpio(it)?.label ?: board.io(it) },
            maxSteps = board.maxSteps,
        )

    /** Whole-project validation. Plain sentences, ready to show the user. */
    fun projectIssues(project: Project, board: BoardDef): List<String> {
        val out = mutableListOf<String>()

        // Unused pins are skipped, so an unconfigured pin never produces a message.
        project.pins.filter { it.mode != PinMode.UNUSED }
            .forEach { out += pinIssues(board, it) }

        if (project.programs.size > board.maxPrograms) {
            out += "At most ${board.maxPrograms} programs are supported on the ${board.name}."
        }
        // This only checks that each id falls within 1..maxPrograms.
        project.programs.forEach { prog ->
            when {
                // Valid program ids are 1..maxPrograms.
                prog.id !in 1..board.maxPrograms ->
                    out += "Program \"${prog.name}\" uses a slot this board does not have."
            }
        }

        // Number of pins configured as PWM outputs, against the board's limit.
        board.maxPwmPins?.let { max ->
            val pwmUsed = project.pins.count { it.mode == PinMode.PWM }
            // This runs only when the board defines maxPwmPins; a null limit skips the PWM count
            // entirely.
            if (pwmUsed > max) {
                out += "The ${board.name} can run at most $max PWM outputs at the same " +
                    "time ($pwmUsed are set up)."
            }
        }

        // Size of the encoded project against the board's config storage.
        val cfgBytes = Protocol.encodeConfig(Protocol.toWire(project)).length
        // The limit is compared with the length of the encoded config string, so it counts
        // characters of the encoding.
        if (cfgBytes > board.maxConfigBytes) {
            out += "The project is too big for the board's memory " +
                "($cfgBytes of ${board.maxConfigBytes} bytes). Remove some blocks."
        }

        // Step issues come last, numbered from 1 for the user (step index 0 becomes block 1).
        project.programs.forEach { prog ->
            programIssues(project, board, prog).forEach { issue ->
                out += "Program \"${prog.name}\", block ${issue.step + 1}: ${issue.message}"
            }
        }
        return out
    }

    /** Block nesting depth per step. */
    fun depths(steps: List<Step>): List<Int> {
        // The result gives each step's own depth: an End decrements before reading, so it shows at
        // the same depth as its opener, and the contents show one deeper. Example: [repeat, wait,
        // end] gives [0, 1, 0].
        var d = 0
        return steps.map { s ->
            if (s.op == Op.END) d = (d - 1).coerceAtLeast(0)
            val mine = d
            if (s.op.opensBlock) d++
            mine
        }
    }

    /**
     * Where a pin is used: each program with a step on it and each non-label control on it.
     */
    fun usages(project: Project, gpio: Int): List<String> =
        project.programs.filter { p -> p.steps.any { it.op.needsGpio && it.gpio == gpio } }
            .map { "program \"${it.name}\"" } +
            project.widgets.filter { it.gpio == gpio && it.type != WidgetType.LABEL }
                .map { "control \"${it.title}\"" }

    // ---- widgets ---------------------------------------------------------------------

    private fun pinName(board: BoardDef, g: Int): String = board.pinByGpio(g)?.label ?: board.io(g)

    /**
     * Null means the widget's pin is a usable digital output.
     */
    private fun needOutput(w: Widget, project: Project, board: BoardDef): String? = when {
        w.gpio < 0 -> "No pin chosen"
        project.modeOf(w.gpio) != PinMode.OUTPUT ->
            "${pinName(board, w.gpio)} is not a digital output"
        else -> null
    }

    /**
     * Program actions need the chosen program to exist. Only Run also requires it to have no step
     * issues, while Stop needs existence only. Every other action needs the widget's own pin as a
     * digital output.
     */
    private fun actionIssue(
        project: Project,
        board: BoardDef,
        w: Widget,
        a: PressAction,
        programId: Int,
    ): String? = when (a) {
        PressAction.NONE -> null
        PressAction.RUN_PROGRAM, PressAction.STOP_PROGRAM -> when {
            project.program(programId) == null -> "No program chosen"
            a == PressAction.RUN_PROGRAM &&
                programIssues(project, board, project.program(programId)!!).isNotEmpty() ->
                "Program has problems"
            else -> null
        }
        else -> needOutput(w, project, board)
    }

    /**
     * Why a widget can't do its job. Null = runnable. Otherwise the reason shown to the user.
     */
    fun widgetIssue(project: Project, board: BoardDef, w: Widget): String? = when (w.type) {
        WidgetType.LABEL -> null
        // The release action is checked only when the press action has no problem, so only the
        // first problem is reported.
        WidgetType.BUTTON -> when {
            w.onPress == PressAction.NONE && w.onRelease == PressAction.NONE ->
                "No action assigned"
            else -> actionIssue(project, board, w, w.onPress, w.pressProgram)
                ?: actionIssue(project, board, w, w.onRelease, w.releaseProgram)
        }
        WidgetType.TOGGLE -> needOutput(w, project, board)
        // Any configured mode is accepted for an LED.
        WidgetType.LED -> when {
            w.gpio < 0 -> "No pin chosen"
            project.modeOf(w.gpio) == PinMode.UNUSED ->
                "${pinName(board, w.gpio)} is not configured"
            else -> null
        }
        WidgetType.INPUT -> when {
            w.gpio < 0 -> "No pin chosen"
            // A pin whose kind is ANALOG passes in any mode, even UNUSED. Other pins need an input
            // mode or ANALOG.
            board.pinByGpio(w.gpio)?.kind == PinKind.ANALOG -> null
            !project.modeOf(w.gpio).isInput &&
                project.modeOf(w.gpio) != PinMode.ANALOG ->
                "${pinName(board, w.gpio)} is not an input"
            else -> null
        }
    }
}
