/*
 * Process-wide registry from session ID to ThreadPoolTaskScheduler, reached through a lazily
 * created singleton, with a ConcurrentHashMap so threads can add and remove entries without
 * outside locking.
 */
package com.lordedor.webhwp.ctrladmin.service.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
@Getter
@NoArgsConstructor
public class SchedulerManager {
    private static final String format = "[{}] [{}] [{}]";
    public Map<String, ThreadPoolTaskScheduler> scheduledMap = new ConcurrentHashMap<>();
    private static SchedulerManager instance = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized SchedulerManager getInstance() {
        if (instance == null) {
            instance = new SchedulerManager();
        }
        return instance;
    }

    public void addScheduler(String sessionID, ThreadPoolTaskScheduler taskScheduler) {
        // Replaces any scheduler already under this ID without stopping it.
        scheduledMap.put(sessionID, taskScheduler);
    }

    public void removeScheduler(String sessionID, ThreadPoolTaskScheduler taskScheduler) {
        // Two-argument remove deletes the entry only while it still maps to this same scheduler,
        // so a newer replacement stays.
        scheduledMap.remove(sessionID, taskScheduler);
    }
}
