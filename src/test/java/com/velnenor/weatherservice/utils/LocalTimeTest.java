package com.velnenor.weatherservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.Instant;

import org.junit.Test;

/**
 * The calendar days between two times in a city's zone, by which the forecasts are moved on.
 */
public class LocalTimeTest {

    @Test
    public void daysAcrossNewYearAreCalendarDays() {
        // 23:00 on New Year's Eve and 01:00 on New Year's Day, an hour east of Greenwich.
        long newYearsEve = Instant.parse("2025-12-31T22:00:00Z").toEpochMilli();
        long newYearsDay = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();
        assertFalse(LocalTime.isSameDate(newYearsEve, newYearsDay, 1f));
        // Jan 2 00:00 UTC is 01:00 local on Jan 2, two calendar days after Dec 31 though only 26
        // hours later.
        assertEquals(2, LocalTime.getDayDiff(newYearsEve,
                Instant.parse("2026-01-02T00:00:00Z").toEpochMilli(), 1f));
    }
}
