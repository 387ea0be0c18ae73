package com.velveza.aidata.phone.activity.local;

import com.velveza.aidata.phone.task.LocalExplorer;

/**
 * Where a download goes: FileListActivity opens this at the storage root (the "path" extra) and
 * reads the storage path once it returns RESULT_OK. It is LocalExplorer's folder chooser; its other
 * extras (preActivity, loop_jump, request_code, download) change nothing.
 */
public class LocalFiles extends LocalExplorer {
}
