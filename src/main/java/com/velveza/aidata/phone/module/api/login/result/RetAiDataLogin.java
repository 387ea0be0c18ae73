package com.velveza.aidata.phone.module.api.login.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

/** Reply of login.cgi (act=revive is judged by success alone). */
public class RetAiDataLogin extends RetAiDataError {
}
