/*
 * Gson type token that carries the generic List<ActiveGame> type for deserialization.
 */
package com.evnotia.android.ui.screen.main

import com.google.gson.reflect.TypeToken
import com.evnotia.android.data.remote.model.ActiveGame

private class ActiveGameListType : TypeToken<List<ActiveGame>>()
