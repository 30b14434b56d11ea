-- Stand-in host configuration: prosody as the Jabber server the gateway joins, on this machine
-- only. Users of the virtual host "localhost" log in with plain passwords and may create their
-- accounts in-band; the gateway joins as the component sip.localhost, whose secret is
-- org.brararia.xmpp.GATEWAY_PASSWORD of xsip.properties, on the component port 5347.
-- Started by stubs/start, which keeps its data and log under target/stubs.
run_as_root = true
data_path = "target/stubs/prosody"
log = { info = "target/stubs/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_ports = { 5347 }
component_interface = "127.0.0.1"

modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"

Component "sip.localhost"
	component_secret = "xsip-component-secret"
