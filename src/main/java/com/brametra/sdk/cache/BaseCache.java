/*
 * Empty base type for the caches. It declares no state or methods.
 */
package com.brametra.sdk.cache;

public class BaseCache {
}
