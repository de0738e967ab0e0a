/*
 * Pairs each constant with a fixed string key returned by getKey; the key can differ from the
 * constant name, as PRODUCT_JOIN_TO_SIDE shows.
 */
package kd.macc.cad.common.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum BgParamEnum {

	DIRECT_MAT_ALLOC("directMatAlloc"), COPY_ROOT_SCHEME("copyRootScheme"), QUERY_TECH_NX("queryTechNx"),
	CHECK_AP_RECORD("checkApRecord"), RESOURCE_BATCH_SIZE("resourceBatchSize"),
	PRODUCT_JOIN_TO_SIDE("isProductTJoinToSide"), IS_SHOW_MANUORG("isShowManuorg");

	private String key;

	private BgParamEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

}
