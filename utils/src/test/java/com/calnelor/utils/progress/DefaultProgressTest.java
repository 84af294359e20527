package com.calnelor.utils.progress;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultProgressTest {

    @Test
    void changeFinishedAndWrongNotices() {
        List<ProgressNotification> notices = new ArrayList<>();
        DefaultProgress<String> progress = DefaultProgress.build(3, notices::add);
        // 1 of 3 steps, reported rounded to 0.33.
        assertEquals(0.33f, progress.incr());
        // A zero step changes nothing and sends no notice.
        progress.incr(0);
        progress.decr();
        // Already at 0, this decrement sends no second change notice.
        progress.decr();
        progress.complete("done");
        assertTrue(progress.isDone());
        assertThrows(IllegalStateException.class, progress::incr);
        // After a reset the progress accepts a completion again, so completeError is allowed.
        progress.reset(2);
        RuntimeException error = new RuntimeException("boom");
        progress.completeError(error);

        assertEquals(List.of(new ProgressChange(0f, 0.33f), new ProgressChange(0.33f, 0f),
                new ProgressFinished<>("done"), new ProgressWrong(error)), notices);
    }

    @Test
    void withoutTotalTheFirstStepIsFull() {
        List<ProgressNotification> notices = new ArrayList<>();
        DefaultProgress<Void> progress = DefaultProgress.buildNoTotal(notices::add);
        // With no total, the first step jumps straight from 0 to 1.
        progress.incr(5);
        assertEquals(List.of(new ProgressChange(0f, 1f)), notices);
    }
}
