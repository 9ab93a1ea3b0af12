// Stand-in for Fabric API's packet sender (host API; not the real Fabric API).
package net.fabricmc.fabric.api.networking.v1;

/** Only passed through to listeners; the stand-in has no networking, so the host passes null. */
public interface PacketSender {
}
