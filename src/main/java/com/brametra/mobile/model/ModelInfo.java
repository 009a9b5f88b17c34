/*
 * Holds one model name with its ranks, its type and whether it supports opening the TV service.
 */
package com.brametra.mobile.model;

public class ModelInfo {

	public String model;

	public int modelRank;

	public int sortRank;

	public int modelType;

	public boolean canSupportOpenTvService = false;

	@Override
	public String toString() {
		return "model=" + model + ", can_support_open_tv_service=" + canSupportOpenTvService;
	}

	/**
	 * Only 1 counts as set.
	 */
	public static boolean isFlagSet(final int flag) {
		return (flag == 1) ? true : false;
	}
}
