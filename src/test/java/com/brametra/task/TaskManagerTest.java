package com.brametra.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** TaskManager as the device-center refresh uses it: dependencies, retry of a failed job, finish. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskManagerTest {

    @Test
    public void dependentRunsAfterRetriedJobSucceedsThenFinishes() throws Exception {
        final List<String> log = new CopyOnWriteArrayList<>();
        final AtomicInteger attempts = new AtomicInteger();
        final CountDownLatch finished = new CountDownLatch(1);

        TaskManager manager = new TaskManager(RuntimeEnvironment.getApplication());
        manager.setOnFinishedListener(new TaskManager.OnFinishedListener() {
            @Override
            public void onFinished() {
                log.add("finished");
                finished.countDown();
            }
        });
        manager.addJob("refresh_wise_dev", new Job() {
            @Override
            public ResultCode execute() {
                // 第一次返回可重试的失败
                log.add("wise" + attempts.incrementAndGet());
                return attempts.get() == 1 ? ResultCode.RET_FAILED : ResultCode.RET_SUCCESS;
            }
        }, null, true);
        manager.addJob("query_music_box_status", new Job() {
            @Override
            public ResultCode execute() {
                log.add("box");
                return ResultCode.RET_SUCCESS;
            }
        }, new String[]{"refresh_wise_dev"}, true);

        assertTrue(!manager.isFinished());
        manager.start();

        assertTrue("not finished: " + log, finished.await(10, TimeUnit.SECONDS));
        assertTrue(manager.isFinished());
        assertEquals("[wise1, wise2, box, finished]", log.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPrerequisiteIsRejected() {
        TaskManager manager = new TaskManager(RuntimeEnvironment.getApplication());
        manager.addJob("b", new Job() {
            @Override
            public ResultCode execute() {
                return ResultCode.RET_SUCCESS;
            }
        }, new String[]{"a"}, true);
    }
}
