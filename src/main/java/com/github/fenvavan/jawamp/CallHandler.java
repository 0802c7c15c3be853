/*
 * Handles one remote call, returning a result or throwing CallError.
 */
package com.github.fenvavan.jawamp;

import com.google.gson.JsonElement;

import java.util.List;

public interface CallHandler {
    CallResult invoke(String callUrl, List<JsonElement> arguments, ServerConnection connection) throws CallError;
}
