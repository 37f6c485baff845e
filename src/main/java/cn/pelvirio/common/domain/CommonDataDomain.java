package cn.pelvirio.common.domain;

import java.util.HashMap;

/**
 * One result row: the column label in lower case mapped to its value.
 */
public class CommonDataDomain extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
