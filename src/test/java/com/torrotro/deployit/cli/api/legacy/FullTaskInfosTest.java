/*
 * Checks that FullTaskInfos keeps a list of tasks with their steps. It reports their count and
 * order and hands back each task as given. Its text shows each task as "id description [state]"
 * and each step as "description [state]".
 */
package com.torrotro.deployit.cli.api.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FullTaskInfosTest {

    @Test
    @SuppressWarnings("deprecation")
    public void eachTaskShowsWithItsSteps() {
        // One executed task with a done step and one pending task with no steps, so both shapes
        // appear in the text.
        TaskWithSteps first = new TaskWithSteps(new TaskState("t1", "Deploy", TaskExecutionState.EXECUTED, "admin",
                Collections.<String, String>emptyMap(), null), Arrays.asList(new StepState("Copy file", StepExecutionState.DONE)));
        TaskWithSteps second = new TaskWithSteps(new TaskState("t2", "Undeploy", TaskExecutionState.PENDING, "admin",
                Collections.<String, String>emptyMap(), null), Collections.<StepState>emptyList());
        FullTaskInfos infos = new FullTaskInfos(Arrays.asList(first, second));
        assertEquals(2, infos.size());
        // The wrapper's first entry must hand back a task equal to the one passed in, in the same
        // position.
        assertEquals(first, infos.getTasks().get(0).getTask());
        assertTrue(infos.toString().contains("t1 Deploy [EXECUTED]"));
        assertTrue(infos.toString().contains("Copy file [DONE]"));
        assertTrue(infos.toString().contains("t2 Undeploy [PENDING]"));
    }
}
