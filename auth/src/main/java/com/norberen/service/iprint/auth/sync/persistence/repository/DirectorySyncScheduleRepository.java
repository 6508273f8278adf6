/*
 * Reads the directory sync schedule as a single record: findOne loads every stored schedule
 * through the inherited findAll and hands back the first.
 */
package com.norberen.service.iprint.auth.sync.persistence.repository;

import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DirectorySyncScheduleRepository extends OrientDBRepository<DirectorySyncSchedule> {

    public DirectorySyncScheduleRepository(OrientDatabase database) {
        super(database, DirectorySyncSchedule.class);
    }

    /**
     * Returns null when findAll yields null or an empty list; with several stored schedules, only
     * the first in list order is returned.
     */
    public DirectorySyncSchedule findOne() {
        List<DirectorySyncSchedule> schedules = this.findAll();
        if (schedules != null && !schedules.isEmpty()) {
            return schedules.get(0);
        }
        return null;
    }

}
