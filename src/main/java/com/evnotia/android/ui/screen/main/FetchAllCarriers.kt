/*
 * Turns each resumed relay into a carrier load item by fetching its full details, with one
 * concurrent async per relay that has an id. Relays whose name marks them as SP need a user
 * credential with a private key. All other relays need an AKM or ORCSP port. A relay that fails
 * any lookup or check yields null, logs the reason where one is given, and is dropped after
 * awaitAll. The async children run on the receiver scope, so this must be called inside a
 * coroutine scope.
 */
package com.evnotia.android.ui.screen.main

import com.evnotia.android.data.remote.model.RelayResumed
import com.evnotia.android.service.multipath.MultiCarrierManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.fetchAllCarriers(
    vm: HomeViewModel,
    relays: List<RelayResumed>,
    userUuid: String
): List<MultiCarrierManager.CarrierLoadItem> = relays.mapNotNull { r ->
    val rid = r.id ?: return@mapNotNull null
    // Lookups run in parallel, and an exception becomes null, so one failing relay doesn't make
    // awaitAll throw.
    async {
        val relay = try {
            vm.relayRepository.getRelayById(rid)
        } catch (e: Exception) {
            null
        } ?: return@async null
        // The name prefers the detailed relay, then the resumed entry, then "?".
        val name = relay.name ?: r.name ?: "?"
        val sp = isSp(name)
        val pubIp = relay.publicIp
        if (pubIp.isNullOrEmpty()) {
            vm.addLog("[carrier] skip $name: sem publicIp")
            return@async null
        }
        // SP (akm-relay/orcsp): cred do user por usuário+relay.
        // Proxy: portas vêm do relay, sem cred do user.
        val cred = if (sp) {
            val c = try {
                vm.relayRepository.getUserCredential(rid, userUuid)
            } catch (e: Exception) {
                null
            }
            // A null credential, whether the lookup threw or returned nothing, and an empty
            // private key both skip the relay.
            if (c?.privateKey.isNullOrEmpty()) {
                vm.addLog("[carrier] skip SP $name: sem cred do user")
                return@async null
            }
            c
        } else null
        // A proxy needs only one multipath port: a null portAkm with a non-null portOrcsp still
        // passes.
        if (!sp && relay.portAkm == null && relay.portOrcsp == null) {
            vm.addLog("[carrier] skip proxy $name: sem portAkm/portOrcsp")
            return@async null
        }
        MultiCarrierManager.CarrierLoadItem(
            name = name,
            isp = relay.isp ?: "",
            // publicKey vem do relay; privateKey do cred do user (vazio para proxy).
            publicKey = relay.publicKey ?: "",
            clientPrivKey = cred?.privateKey ?: "",
            userLocalIp = cred?.userLocalIp ?: "10.99.0.2/20",
            publicIpv4 = pubIp,
            publicIpv6 = relay.publicIpv6,
            chosenIp = r.chosenIp,
            privateIp = relay.privateIp?.substringBefore('/') ?: "",
            port = relay.port ?: 51820,
            portProxy = relay.portProxy,
            tisaiMultipathPortAkm = relay.portAkm,
            tisaiMultipathPortOrcsp = relay.portOrcsp,
            region = relay.region
        )
    }
}.awaitAll().filterNotNull()

/**
 * The match is a case-insensitive substring, so "Orcsp-01" counts as SP. A null name never does.
 */
private fun isSp(name: String?): Boolean {
    val n = name?.lowercase() ?: return false
    return n.contains("akm-relay") || n.contains("orcsp")
}
