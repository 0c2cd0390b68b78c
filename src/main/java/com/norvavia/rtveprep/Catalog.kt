/*
 * Extensions that turn a JSONArray into a list of objects or strings.
 */
package com.norvavia.rtveprep

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.rows(): List<JSONObject> = (0 until length()).map(::getJSONObject)

internal fun JSONArray.texts() = (0 until length()).map(::getString)
