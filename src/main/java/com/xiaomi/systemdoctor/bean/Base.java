/*
 * Empty abstract Serializable base type that adds no fields or methods.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;

public abstract class Base implements Serializable {
}
