/*
 * Empty subclass of BaseCache that DeviceCache extends. It declares no members.
 */
package com.brametra.sdk.cache;

public class DeviceCacheBase  extends BaseCache{
}
