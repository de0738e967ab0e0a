/*
 * Pairs each action constant with a permission item key and a MultiLangEnumBridge for its display
 * text. The static getDesc finds text by key, and getPermitByOpStatus picks a constant for an
 * OperationStatus. Keys are not unique: ITEM_NEW, ITEM_COPY, ITEM_SAVE and the four ITEM_MATALLOC_
 * entries share one, and ITEM_VIEW shares another with ITEM_IMPORTCROPDATA.
 */
package kd.macc.cad.common.enums;

import kd.bos.bill.OperationStatus;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum PermitItemEnum {
	ITEM_VIEW("47150e89000000ac", new MultiLangEnumBridge("查看", "PermitItemEnum_0", "macc-cad-common")),
	ITEM_NEW("47156aff000000ac", new MultiLangEnumBridge("新增", "PermitItemEnum_1", "macc-cad-common")),
	ITEM_COPY("47156aff000000ac", new MultiLangEnumBridge("复制", "PermitItemEnum_2", "macc-cad-common")),
	ITEM_SAVE("47156aff000000ac", new MultiLangEnumBridge("保存", "PermitItemEnum_3", "macc-cad-common")),
	ITEM_MODIFY("4715a0df000000ac", new MultiLangEnumBridge("修改", "PermitItemEnum_4", "macc-cad-common")),
	ITEM_DELETE("4715e1f1000000ac", new MultiLangEnumBridge("删除", "PermitItemEnum_5", "macc-cad-common")),
	ITEM_ENABLE("4730fc5d000000ac", new MultiLangEnumBridge("启用", "PermitItemEnum_6", "macc-cad-common")),
	ITEM_DISABLE("47160c2b000000ac", new MultiLangEnumBridge("禁用", "PermitItemEnum_7", "macc-cad-common")),
	ITEM_AUDIT("47162f66000000ac", new MultiLangEnumBridge("审核", "PermitItemEnum_8", "macc-cad-common")),
	ITEM_UNAUDIT("47165e8e000000ac", new MultiLangEnumBridge("反审核", "PermitItemEnum_9", "macc-cad-common")),
	ITEM_OPENMAINPAGE("4730fc9d000000ac", new MultiLangEnumBridge("打开主页", "PermitItemEnum_10", "macc-cad-common")),
	ITEM_MATALLOC_IMPORT("47156aff000000ac", new MultiLangEnumBridge("导入数据", "PermitItemEnum_11", "macc-cad-common")),
	ITEM_MATALLOC_ALLOC("47156aff000000ac", new MultiLangEnumBridge("分配", "PermitItemEnum_12", "macc-cad-common")),
	ITEM_MATALLOC_CONFIRM("47156aff000000ac", new MultiLangEnumBridge("确认", "PermitItemEnum_13", "macc-cad-common")),
	ITEM_MATALLOC_UNCONFIRM("47156aff000000ac", new MultiLangEnumBridge("反确认", "PermitItemEnum_14", "macc-cad-common")),
	ITEM_IMPORTCROPDATA("47150e89000000ac", new MultiLangEnumBridge("引用法人核算数据", "PermitItemEnum_18", "macc-cad-common")),
	ITEM_PRINT("4730fc9e000000ac", new MultiLangEnumBridge("打印", "PermitItemEnum_15", "macc-cad-common")),
	ITEM_SUBMIT("804f6478000000ac", new MultiLangEnumBridge("提交", "PermitItemEnum_16", "macc-cad-common")),
	ITEM_UNSUBMIT("80513207000000ac", new MultiLangEnumBridge("撤销", "PermitItemEnum_17", "macc-cad-common")),
	/**
	 * Reuses the bridge key of ITEM_MATALLOC_ALLOC, so both show the same text under different
	 * keys; ITEM_CONFIRM and ITEM_UNCONFIRM below pair with the MATALLOC confirm entries the same
	 * way.
	 */
	ITEM_ALLOCATION("80513208000000ac", new MultiLangEnumBridge("分配", "PermitItemEnum_12", "macc-cad-common")),
	ITEM_GENERATEVOUCHER("/LRTO/JV2TYZ", new MultiLangEnumBridge("生成凭证", "PermitItemEnum_20", "macc-cad-common")),
	ITEM_DELETEVOUCHER("/LSMQBAL/70Y", new MultiLangEnumBridge("删除凭证", "PermitItemEnum_21", "macc-cad-common")),
	ITEM_CONFIRM("4730fc9f000000ad", new MultiLangEnumBridge("确认", "PermitItemEnum_13", "macc-cad-common")),
	ITEM_UNCONFIRM("1GPB1I7J+IT0", new MultiLangEnumBridge("反确认", "PermitItemEnum_14", "macc-cad-common"));

	private String key;
	private MultiLangEnumBridge bridge;

	private PermitItemEnum(String key, MultiLangEnumBridge bridge) {
		this.key = key;
		this.bridge = bridge;
	}

	public String getKey() {
		return this.key;
	}

	/**
	 * Returns the text of the first constant, in declaration order, whose key equals value. The
	 * key shared by ITEM_NEW, ITEM_COPY and ITEM_SAVE therefore always gives ITEM_NEW's text. A
	 * null or unknown key gives null.
	 */
	public static String getDesc(String value) {
		if (value == null)
			return null;
		for (PermitItemEnum se : PermitItemEnum.values()) {
			if (value.equals(se.getKey()))
				return se.getDesc();
		}
		return null;
	}

	/**
	 * Kept private, so outside code reads text only through the key-based static lookup.
	 */
	private String getDesc() {
		return bridge.loadKDString();
	}
	
	/**
	 * Only VIEW, ADDNEW and EDIT are told apart; any other status, null included, falls to
	 * ITEM_NEW, and calling equals on the constants keeps a null status from throwing.
	 */
	public static PermitItemEnum getPermitByOpStatus(OperationStatus status) {
		if (OperationStatus.VIEW.equals(status)) {
			return PermitItemEnum.ITEM_VIEW;
		} else if (OperationStatus.ADDNEW.equals(status)) {
			return PermitItemEnum.ITEM_NEW;
		} else if (OperationStatus.EDIT.equals(status)) {
			return PermitItemEnum.ITEM_MODIFY;
		} else {
			return PermitItemEnum.ITEM_NEW;
		}
	}
}
