package com.xiaomi.systemdoctor.bean;

/**
 * Base of the items a ListEntity holds.
 */
public abstract class Entity extends Base {
}
