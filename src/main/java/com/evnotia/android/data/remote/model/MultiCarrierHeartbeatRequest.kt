package com.evnotia.android.data.remote.model

/**
 * Body of EvnoTiaApi.multiCarrierHeartbeat; nothing in the app sends it yet, so it carries no
 * fields.
 */
class MultiCarrierHeartbeatRequest
