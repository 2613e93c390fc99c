/*
 * Schedules a task every 20 units whose execute always throws and which cancels itself on its
 * fifth run. The test waits for the latch, allows 200 ms more, and expects exactly five runs. This
 * shows that a throwing execute keeps its schedule and that cancel stops further runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimedTaskTest {

    @Test
    void runsEveryDelayUntilCancelledEvenWhenItThrows() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        TimedTask.schedule(new TimedTask(20) {
            @Override
            public void execute() {
                if (runs.incrementAndGet() == 5) {
                    cancel();
                    done.countDown();
                }
                throw new IllegalStateException("keeps its schedule");
            }
        });
        done.await(5, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(5, runs.get());
    }
}
