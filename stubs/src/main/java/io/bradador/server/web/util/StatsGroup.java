package io.bradador.server.web.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for the host's grouping of statistics by date. A group is a number counted from the
 * epoch: days, weeks starting on Monday, or months.
 */
public enum StatsGroup {
	
	BY_DAY, BY_WEEK, BY_MONTH;
	
	public int getGroup(Date date) {
		LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		switch (this) {
		case BY_DAY:
			return (int) day.toEpochDay();
		case BY_WEEK:
			// The epoch is a Thursday
			return (int) Math.floorDiv(day.toEpochDay() + 3, 7);
		default:
			return day.getYear() * 12 + day.getMonthValue() - 1;
		}
	}
	
	private String getLabel(int group) {
		switch (this) {
		case BY_DAY:
			return LocalDate.ofEpochDay(group).toString();
		case BY_WEEK:
			return LocalDate.ofEpochDay(group * 7L - 3).toString();
		default:
			return String.format("%d-%02d", group / 12, group % 12 + 1);
		}
	}
	
	/**
	 * Lists every group from the first to the last one with data, labelled with its date; a group
	 * without data gets the default value.
	 */
	public <T> List<Pair<String, T>> normalizeData(Map<Integer, T> data, @Nullable T defaultValue) {
		List<Pair<String, T>> normalizedData = new ArrayList<>();
		if (!data.isEmpty()) {
			for (int group = Collections.min(data.keySet()); group <= Collections.max(data.keySet()); group++) 
				normalizedData.add(new ImmutablePair<>(getLabel(group), data.getOrDefault(group, defaultValue)));
		}
		return normalizedData;
	}
	
}
