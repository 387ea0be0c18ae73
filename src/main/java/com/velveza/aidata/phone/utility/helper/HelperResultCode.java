package com.velveza.aidata.phone.utility.helper;

/**
 * Request and result codes shared between screens. They stay within the lower 16 bits and apart
 * from the other codes the app uses (101-103, 201, 1234, 20136, 20137).
 */
public class HelperResultCode {
	/** The PIN screen's result, also the request code that starts it. */
	public int RESULT_LOCKER = 20138;
}
