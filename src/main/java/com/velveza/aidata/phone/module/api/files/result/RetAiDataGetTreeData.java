package com.velveza.aidata.phone.module.api.files.result;

/** One share folder of the tree: the keys of a listing entry; path is the full path on the NAS and serves as the item id. */
public class RetAiDataGetTreeData extends RetAiDataGetListData {
}
