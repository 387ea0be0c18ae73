package com.velveza.aidata.phone.module.api.files.result;

/**
 * Progress of a copy or move job on the NAS: the same keys as a compress or extract job's.
 */
public class RetAiDataCopyAndMoveStatus extends RetAiDataCompressExtractStatus {
}
