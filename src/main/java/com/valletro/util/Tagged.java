/*
 * Generic type that extends Revalidatable and adds no members of its own.
 */
package com.valletro.util;

import resource.Revalidatable;

public interface Tagged<T> extends Revalidatable{
}
