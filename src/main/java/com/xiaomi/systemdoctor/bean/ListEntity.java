/*
 * Serializable contract for a type that exposes its items through getList.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;
import java.util.List;

public interface ListEntity<T extends Entity> extends Serializable {
	public List<T> getList();
}
