/*
 * Builds a RADIUSDictionary that is already filled in when construction returns. The constructor
 * runs one private loader, which makes a long, fixed sequence of inherited registration calls.
 * Standard attributes come first under vendor 0. Each vendor block then opens with addVendor and
 * setVendorId before adding its own attributes. Every attribute is added by name, number and a
 * third integer; symbolic integer names are then attached by attribute name, while setTunnel and
 * setEncryptionType refer back by number. Because addAttribute takes no vendor argument, where a
 * call sits relative to the setVendorId calls decides which vendor block it falls in, and the
 * loader ends by selecting vendor 0 again.
 */
package com.calvilin.radserver3.dictionary;

/**
 * This class contains the default RFC dictionary attributes
 * together with a set of vendor specific attributes.
 */
public class DefaultDictionary extends RADIUSDictionary
{
      
    /**
     * Constructor 
     */
    public DefaultDictionary( ) 
    {
        // All registration happens here, during construction, so no caller ever holds an empty
        // DefaultDictionary; the value the loader returns is discarded. loadDefaultAttributes is
        // private, so a subclass cannot override it to skip or replace the defaults. A subclass
        // constructor body runs only after this whole list has been loaded, so it can add to the
        // defaults or change them.
        loadDefaultAttributes( );
    }    
        
    
    /**
     * Registers the default RFC and vendor attributes.
     * 
     * @return this dictionary
     */
    private RADIUSDictionary loadDefaultAttributes( )
    {
        // Vendor 0 is selected before the first addAttribute, so the standard block below is
        // registered with no vendor. The attribute numbers alone cannot keep the blocks apart:
        // number 1 is User-Name here, CableLabs-Event-Message under 4491, CBBSM-Bandwidth under
        // 5263 and Cisco-AVPair under 9.
        setVendorId( 0 );
 
        
        /*
         * Standard RFC attributes (vendor id 0)
         */
            
        addAttribute( "Framed-IPv6-Route", 99, 4 );
        // An attribute with named values is followed directly by setSymbolicIntValue calls that
        // refer to it by its registered string, so renaming it in addAttribute means repeating the
        // new name in every one of those calls. Symbol names belong to one attribute only: Default
        // is 0 here, while Telnet is 23 for Login-TCP-Port but 0 for Login-Service further down.
        addAttribute( "Termination-Action", 29, 1 );
        setSymbolicIntValue("Termination-Action", "RADIUS-Request", 1 );
        setSymbolicIntValue("Termination-Action", "Default", 0 );
        addAttribute( "Login-TCP-Port", 16, 1 );
        // Symbolic values are not limited to one byte. Rlogin and Rsh map to 513 and 514 on an
        // attribute added with third argument 1, the same third argument that Framed-Routing uses
        // for symbols that only run from 0 to 3.
        setSymbolicIntValue("Login-TCP-Port", "Telnet", 23 );
        setSymbolicIntValue("Login-TCP-Port", "Rlogin", 513 );
        setSymbolicIntValue("Login-TCP-Port", "Rsh", 514 );
        // Symbols can be given in any order: Framed-Routing lists 3, 2, 1, 0, and most attributes
        // below list theirs unsorted, so nothing in this file relies on values being registered in
        // ascending order.
        addAttribute( "Framed-Routing", 10, 1 );
        setSymbolicIntValue("Framed-Routing", "Broadcast-Listen", 3 );
        setSymbolicIntValue("Framed-Routing", "Listen", 2 );
        setSymbolicIntValue("Framed-Routing", "Broadcast", 1 );
        setSymbolicIntValue("Framed-Routing", "None", 0 );
        // Only 1, 2 and 4 get names for ARAP-Zone-Access, so a received value of 3 or anything
        // above 4 has no symbol from this list.
        addAttribute( "ARAP-Zone-Access", 72, 1 );
        setSymbolicIntValue("ARAP-Zone-Access", "Zone-Filter-Exclusive", 4 );
        setSymbolicIntValue("ARAP-Zone-Access", "Zone-Filter-Inclusive", 2 );
        setSymbolicIntValue("ARAP-Zone-Access", "Default-Zone", 1 );
        addAttribute( "Digest-Response", 206, 4 );
        addAttribute( "ARAP-Security-Data", 74, 4 );
        addAttribute( "Tunnel-Server-Auth-Id", 91, 36 );
        // setTunnel identifies the attribute by number, not by name, and always sits directly
        // after the addAttribute for that number. Every attribute marked this way was added with a
        // third argument that contains 32: 36 = 32 + 4 here and for the other endpoint and id
        // entries, 33 = 32 + 1 for Tunnel-Preference, Tunnel-Medium-Type and Tunnel-Type, and 164
        // = 128 + 32 + 4 for Tunnel-Password. When adding a tunnel attribute, keeping the
        // setTunnel call and the 32 in step keeps that pattern intact.
        setTunnel( 91 );
        addAttribute( "Acct-Delay-Time", 41, 1 );
        addAttribute( "Framed-AppleTalk-Zone", 39, 4 );
        // ARAP-Password is added with 8192 and gets no setEncryptionType call. Only User-Password
        // and Tunnel-Password receive an encryption type anywhere in this list, even though other
        // password-named attributes appear in the vendor blocks.
        addAttribute( "ARAP-Password", 70, 8192 );
        addAttribute( "Framed-IPv6-Prefix", 97, 1024 );
        addAttribute( "Framed-MTU", 12, 1 );
        addAttribute( "User-Priority-Table", 59, 8192 );
        addAttribute( "Login-LAT-Node", 35, 4 );
        addAttribute( "User-Password", 2, 68 );
        // setEncryptionType also takes the attribute number, here 2 for User-Password. The type it
        // is given matches part of the third argument passed to addAttribute just above: 68 = 64 +
        // 4 and the type is 64. In the same way, Tunnel-Password is added with 164 = 128 + 32 + 4
        // and given type 128. A new encrypted entry that follows this pattern uses consistent
        // values in both calls.
        setEncryptionType( 2, 64 );
        addAttribute( "Ingress-Filters", 57, 1 );
        setSymbolicIntValue("Ingress-Filters", "Enabled", 1 );
        setSymbolicIntValue("Ingress-Filters", "Disabled", 2 );
        addAttribute( "Proxy-State", 33, 8192 );
        addAttribute( "Acct-Session-Time", 46, 1 );
        addAttribute( "Framed-AppleTalk-Link", 37, 1 );
        addAttribute( "NAS-IPv6-Address", 95, 512 );
        addAttribute( "Tunnel-Password", 69, 164 );
        setTunnel( 69 );
        // Tunnel-Password is the only attribute marked both ways: setTunnel and then
        // setEncryptionType, each by number 69 and each placed right after its addAttribute. Its
        // third argument, 164, includes both the 32 seen on every tunnel entry and the 128 passed
        // as its encryption type.
        setEncryptionType( 69, 128 );
        addAttribute( "Acct-Link-Count", 51, 1 );
        addAttribute( "Port-Limit", 62, 1 );
        // NAS-Port-Id, Acct-Session-Id, Callback-Number and most other free-text-named standard
        // attributes share third argument 4. The third arguments across the whole file come from a
        // short set (1, 4, 8, 16, 33, 36, 68, 164, 512, 1024, 4096 and 8192), so copying the value
        // from a similar existing entry keeps a new one within that set.
        addAttribute( "NAS-Port-Id", 87, 4 );
        addAttribute( "Acct-Session-Id", 44, 4 );
        addAttribute( "Callback-Number", 19, 4 );
        addAttribute( "Acct-Output-Gigawords", 53, 1 );
        addAttribute( "NAS-Port", 5, 1 );
        addAttribute( "Login-IP-Host", 14, 16 );
        addAttribute( "Tunnel-Server-Endpoint", 67, 36 );
        setTunnel( 67 );
        addAttribute( "Chargeable-User-Identity", 89, 4 );
        addAttribute( "Calling-Station-Id", 31, 4 );
        addAttribute( "Framed-IP-Address", 8, 16 );
        addAttribute( "CHAP-Password", 3, 8192 );
        addAttribute( "Acct-Output-Packets", 48, 1 );
        addAttribute( "Tunnel-Private-Group-Id", 81, 36 );
        setTunnel( 81 );
        addAttribute( "Prompt", 76, 1 );
        setSymbolicIntValue("Prompt", "No-Echo", 0 );
        setSymbolicIntValue("Prompt", "Echo", 1 );
        addAttribute( "Acct-Output-Octets", 43, 1 );
        addAttribute( "Idle-Timeout", 28, 1 );
        // NAS-Port-Type has 26 names covering every value from 0 through 25, each used exactly
        // once and registered in no particular order. A new port type would therefore take 26 or
        // above if it is not meant to share a value with an existing name.
        addAttribute( "NAS-Port-Type", 61, 1 );
        setSymbolicIntValue("NAS-Port-Type", "Wireless-802.11", 19 );
        setSymbolicIntValue("NAS-Port-Type", "xDSL", 16 );
        setSymbolicIntValue("NAS-Port-Type", "IDSL", 14 );
        setSymbolicIntValue("NAS-Port-Type", "ADSL-DMT", 13 );
        setSymbolicIntValue("NAS-Port-Type", "ISDN-V110", 4 );
        setSymbolicIntValue("NAS-Port-Type", "FDDI", 21 );
        setSymbolicIntValue("NAS-Port-Type", "ISDN", 2 );
        setSymbolicIntValue("NAS-Port-Type", "Wireless-UMTS", 23 );
        setSymbolicIntValue("NAS-Port-Type", "HDLC-Clear-Channel", 7 );
        setSymbolicIntValue("NAS-Port-Type", "Async", 0 );
        setSymbolicIntValue("NAS-Port-Type", "ADSL-CAP", 12 );
        setSymbolicIntValue("NAS-Port-Type", "Cable", 17 );
        setSymbolicIntValue("NAS-Port-Type", "Sync", 1 );
        setSymbolicIntValue("NAS-Port-Type", "PIAFS", 6 );
        setSymbolicIntValue("NAS-Port-Type", "ISDN-V120", 3 );
        setSymbolicIntValue("NAS-Port-Type", "Virtual", 5 );
        setSymbolicIntValue("NAS-Port-Type", "Wireless-1X-EV", 24 );
        setSymbolicIntValue("NAS-Port-Type", "SDSL", 11 );
        setSymbolicIntValue("NAS-Port-Type", "X.75", 9 );
        setSymbolicIntValue("NAS-Port-Type", "Wireless-Other", 18 );
        setSymbolicIntValue("NAS-Port-Type", "G.3-Fax", 10 );
        setSymbolicIntValue("NAS-Port-Type", "X.25", 8 );
        setSymbolicIntValue("NAS-Port-Type", "IAPP", 25 );
        setSymbolicIntValue("NAS-Port-Type", "Ethernet", 15 );
        setSymbolicIntValue("NAS-Port-Type", "Token-Ring", 20 );
        setSymbolicIntValue("NAS-Port-Type", "Wireless-CDMA2000", 22 );
        // Vendor-Specific is number 26 in the standard block. CableLabs-MTA-UDP-Portnum also uses
        // 26, but under vendor 4491, and only the setVendorId call made before it separates the
        // two registrations.
        addAttribute( "Vendor-Specific", 26, 8192 );
        addAttribute( "Callback-Id", 20, 4 );
        addAttribute( "Configuration-Token", 78, 4 );
        // Event-Timestamp and 3GPP2-S-Lifetime are the only attributes in the file registered with
        // 8 as the third argument.
        addAttribute( "Event-Timestamp", 55, 8 );
        addAttribute( "Acct-Interim-Interval", 85, 1 );
        addAttribute( "Error-Cause", 101, 1 );
        // Error-Cause symbols fall into three runs, 201–202, 401–407 and 501–508, with no value
        // below 200. The seventeen calls are not sorted, so checking whether a value is free means
        // reading all of them.
        setSymbolicIntValue("Error-Cause", "Administratively-Prohibited", 501 );
        setSymbolicIntValue("Error-Cause", "Missing-Attribute", 402 );
        setSymbolicIntValue("Error-Cause", "Invalid-Attribute-Value", 407 );
        setSymbolicIntValue("Error-Cause", "Unsupported-Attribute", 401 );
        setSymbolicIntValue("Error-Cause", "Invalid-EAP-Packet", 202 );
        setSymbolicIntValue("Error-Cause", "Session-Context-Not-Found", 503 );
        setSymbolicIntValue("Error-Cause", "Unsupported-Extension", 406 );
        setSymbolicIntValue("Error-Cause", "Residual-Context-Removed", 201 );
        setSymbolicIntValue("Error-Cause", "Multiple-Session-Selection-Unsupported", 508 );
        setSymbolicIntValue("Error-Cause", "NAS-Identification-Mismatch", 403 );
        setSymbolicIntValue("Error-Cause", "Invalid-Request", 404 );
        setSymbolicIntValue("Error-Cause", "Proxy-Processing-Error", 505 );
        setSymbolicIntValue("Error-Cause", "Unsupported-Service", 405 );
        setSymbolicIntValue("Error-Cause", "Proxy-Request-Not-Routable", 502 );
        setSymbolicIntValue("Error-Cause", "Resources-Unavailable", 506 );
        setSymbolicIntValue("Error-Cause", "Session-Context-Not-Removable", 504 );
        setSymbolicIntValue("Error-Cause", "Request-Initiated", 507 );
        addAttribute( "Framed-Route", 22, 4 );
        // Tunnel-Preference is added with 33 = 32 + 1 and marked with setTunnel on the next line,
        // matching Tunnel-Medium-Type and Tunnel-Type further down.
        addAttribute( "Tunnel-Preference", 83, 33 );
        setTunnel( 83 );
        addAttribute( "State", 24, 8192 );
        addAttribute( "Old-Password", 17, 4 );
        addAttribute( "Password-Retry", 75, 1 );
        addAttribute( "NAS-Identifier", 32, 4 );
        addAttribute( "Login-Service", 15, 1 );
        setSymbolicIntValue("Login-Service", "PortMaster", 3 );
        setSymbolicIntValue("Login-Service", "Telnet", 0 );
        setSymbolicIntValue("Login-Service", "LAT", 4 );
        setSymbolicIntValue("Login-Service", "TCP-Clear-Quiet", 8 );
        setSymbolicIntValue("Login-Service", "TCP-Clear", 2 );
        setSymbolicIntValue("Login-Service", "Rlogin", 1 );
        setSymbolicIntValue("Login-Service", "X25-PAD", 5 );
        setSymbolicIntValue("Login-Service", "X25-T3POS", 6 );
        // Framed-Interface-Id is the only entry using 4096, just as Framed-IPv6-Prefix is the only
        // one using 1024.
        addAttribute( "Framed-Interface-Id", 96, 4096 );
        addAttribute( "ARAP-Features", 71, 8192 );
        addAttribute( "Tunnel-Client-Auth-Id", 90, 36 );
        setTunnel( 90 );
        addAttribute( "Filter-Id", 11, 4 );
        addAttribute( "Framed-AppleTalk-Network", 38, 1 );
        addAttribute( "User-Name", 1, 4 );
        addAttribute( "Egress-VLANID", 56, 1 );
        addAttribute( "Egress-VLAN-Name", 58, 4 );
        addAttribute( "ARAP-Security", 73, 1 );
        addAttribute( "Login-LAT-Service", 34, 4 );
        addAttribute( "Framed-Compression", 13, 1 );
        // Three names map to 1 for Framed-Compression, so looking up any of the three gives 1.
        // This list does not decide which name, if any, comes back when 1 is turned into text;
        // that choice belongs to RADIUSDictionary.
        setSymbolicIntValue("Framed-Compression", "Van-Jacobsen-TCP-IP", 1 );
        setSymbolicIntValue("Framed-Compression", "VJ-TCP-IP", 1 );
        setSymbolicIntValue("Framed-Compression", "None", 0 );
        setSymbolicIntValue("Framed-Compression", "Van-Jacobson-TCP-IP", 1 );
        setSymbolicIntValue("Framed-Compression", "Stac-LZS", 3 );
        setSymbolicIntValue("Framed-Compression", "IPX-Header-Compression", 2 );
        // Acct-Status-Type names the values 1 to 3 and 7 to 15. Both Interim-Update and Alive map
        // to 3, and 4 to 6 have no name in this list.
        addAttribute( "Acct-Status-Type", 40, 1 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Link-Start", 12 );
        setSymbolicIntValue("Acct-Status-Type", "Stop", 2 );
        setSymbolicIntValue("Acct-Status-Type", "Failed", 15 );
        setSymbolicIntValue("Acct-Status-Type", "Interim-Update", 3 );
        setSymbolicIntValue("Acct-Status-Type", "Accounting-On", 7 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Stop", 10 );
        setSymbolicIntValue("Acct-Status-Type", "Accounting-Off", 8 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Link-Stop", 13 );
        setSymbolicIntValue("Acct-Status-Type", "Start", 1 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Link-Reject", 14 );
        setSymbolicIntValue("Acct-Status-Type", "Alive", 3 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Start", 9 );
        setSymbolicIntValue("Acct-Status-Type", "Tunnel-Reject", 11 );
        addAttribute( "EAP-Message", 79, 8192 );
        addAttribute( "Acct-Input-Octets", 42, 1 );
        addAttribute( "Login-LAT-Port", 63, 4 );
        addAttribute( "Connect-Info", 77, 4 );
        addAttribute( "Acct-Multi-Session-Id", 50, 4 );
        addAttribute( "Originating-Line-Info", 94, 4 );
        addAttribute( "Reply-Message", 18, 4 );
        addAttribute( "Login-LAT-Group", 36, 8192 );
        addAttribute( "Framed-Pool", 88, 4 );
        addAttribute( "Tunnel-Client-Endpoint", 66, 36 );
        setTunnel( 66 );
        addAttribute( "Acct-Tunnel-Connection", 68, 4 );
        // Standard numbers go up to 207 here (Digest-Attributes, with Digest-Response at 206),
        // even though most of this block lies between 1 and 102.
        addAttribute( "Digest-Attributes", 207, 8192 );
        addAttribute( "Acct-Authentic", 45, 1 );
        setSymbolicIntValue("Acct-Authentic", "Remote", 3 );
        setSymbolicIntValue("Acct-Authentic", "Local", 2 );
        setSymbolicIntValue("Acct-Authentic", "Diameter", 4 );
        setSymbolicIntValue("Acct-Authentic", "RADIUS", 1 );
        // Framed-Protocol names 1 through 7 and 9, with one name each; 8 has no symbol in this
        // list.
        addAttribute( "Framed-Protocol", 7, 1 );
        setSymbolicIntValue("Framed-Protocol", "GPRS-PDP-Context", 7 );
        setSymbolicIntValue("Framed-Protocol", "X.75-Synchronous", 6 );
        setSymbolicIntValue("Framed-Protocol", "ARAP", 3 );
        setSymbolicIntValue("Framed-Protocol", "PPTP", 9 );
        setSymbolicIntValue("Framed-Protocol", "Gandalf-SLML", 4 );
        setSymbolicIntValue("Framed-Protocol", "PPP", 1 );
        setSymbolicIntValue("Framed-Protocol", "Xylogics-IPX-SLIP", 5 );
        setSymbolicIntValue("Framed-Protocol", "SLIP", 2 );
        addAttribute( "Framed-IP-Netmask", 9, 16 );

        // Message-Authenticator is added like any other 8192 entry. Nothing in this list gives it
        // a tunnel or encryption marking.
        addAttribute( "Message-Authenticator", 80, 8192 );
        
        // Acct-Terminate-Cause gets 22 names below, covering every value from 1 through 22 exactly
        // once, in no particular order.
        addAttribute( "Acct-Terminate-Cause", 49, 1 );
        
        setSymbolicIntValue("Acct-Terminate-Cause", "Idle-Timeout", 4 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Suspended", 14 );
        setSymbolicIntValue("Acct-Terminate-Cause", "User-Error", 17 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Lost-Carrier", 2 );
        setSymbolicIntValue("Acct-Terminate-Cause", "NAS-Error", 9 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Service-Unavailable", 15 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Host-Request", 18 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Reauthentication-Failure", 20 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Supplicant-Restart", 19 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Callback", 16 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Unneeded", 12 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Disabled", 22 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Lost-Service", 3 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Admin-Reboot", 7 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Session-Timeout", 5 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Reinit", 21 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Admin-Reset", 6 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Error", 8 );
        setSymbolicIntValue("Acct-Terminate-Cause", "NAS-Request", 10 );
        setSymbolicIntValue("Acct-Terminate-Cause", "Port-Preempted", 13 );
        setSymbolicIntValue("Acct-Terminate-Cause", "User-Request", 1 );
        setSymbolicIntValue("Acct-Terminate-Cause", "NAS-Reboot", 11 );
        
        addAttribute( "Called-Station-Id", 30, 4 );
        
        // The spacing differs from the surrounding entries, but the call takes the same name,
        // number and third-argument form as every other addAttribute.
        addAttribute("Service-Type",6, 1 );
        
        // Service-Type has 26 names over the values 1 to 17, so several of them are aliases.
        // Examples: 3 is Callback-Login-User, Dialback-Login-User and Callback-Login; 4 is
        // Callback-Framed, Callback-Framed-User and Dialback-Framed-User; 6 is Shell-User and
        // Administrative-User; 7 is NAS-Prompt-User and Exec-User. Values 8 to 17 each have
        // exactly one name.
        setSymbolicIntValue("Service-Type", "Voice", 12 );
        setSymbolicIntValue("Service-Type", "IAPP-AP-Check", 16 );
        setSymbolicIntValue("Service-Type", "Callback-NAS-Prompt", 9 );
        setSymbolicIntValue("Service-Type", "Callback-Framed", 4 );
        setSymbolicIntValue("Service-Type", "Callback-Login-User", 3 );
        setSymbolicIntValue("Service-Type", "Call-Check", 10 );
        setSymbolicIntValue("Service-Type", "Modem-Relay", 14 );
        setSymbolicIntValue("Service-Type", "NAS-Prompt-User", 7 );
        setSymbolicIntValue("Service-Type", "Fax", 13 );
        setSymbolicIntValue("Service-Type", "Login-User", 1 );
        setSymbolicIntValue("Service-Type", "Framed", 2 );
        setSymbolicIntValue("Service-Type", "Dialback-Login-User", 3 );
        setSymbolicIntValue("Service-Type", "IAPP-Register", 15 );
        setSymbolicIntValue("Service-Type", "Authorize-Only", 17 );
        setSymbolicIntValue("Service-Type", "Dialout-Framed-User", 5 );
        setSymbolicIntValue("Service-Type", "Exec-User", 7 );
        setSymbolicIntValue("Service-Type", "Login", 1 );
        setSymbolicIntValue("Service-Type", "Callback-Administrative", 11 );
        setSymbolicIntValue("Service-Type", "Authenticate-Only", 8 );
        setSymbolicIntValue("Service-Type", "Framed-User", 2 );
        setSymbolicIntValue("Service-Type", "Callback-Login", 3 );
        setSymbolicIntValue("Service-Type", "Callback-Framed-User", 4 );
        setSymbolicIntValue("Service-Type", "Outbound-User", 5 );
        setSymbolicIntValue("Service-Type", "Shell-User", 6 );
        setSymbolicIntValue("Service-Type", "Administrative-User", 6 );
        setSymbolicIntValue("Service-Type", "Dialback-Framed-User", 4 );

        addAttribute( "CHAP-Challenge", 60, 8192 );
        addAttribute( "Framed-IPv6-Pool", 100, 4 );
        addAttribute( "Acct-Input-Gigawords", 52, 1 );
        // NAS-IP-Address, Framed-IP-Address, Framed-IP-Netmask, Login-IP-Host and
        // Framed-IPX-Network all share third argument 16 in this block.
        addAttribute( "NAS-IP-Address", 4, 16 );
        addAttribute( "Tunnel-Assignment-Id", 82, 36 );
        setTunnel( 82 );
        addAttribute( "Acct-Input-Packets", 47, 1 );
        addAttribute( "Class", 25, 8192 );
        addAttribute( "Tunnel-Medium-Type", 65, 33 );
        // Tunnel-Medium-Type, added with 33 and marked by setTunnel, gets 16 names for the values
        // 1 through 15; IPv4 and IP both map to 1.
        setTunnel( 65 );
        setSymbolicIntValue("Tunnel-Medium-Type", "DecNet-IV", 13 );
        setSymbolicIntValue("Tunnel-Medium-Type", "BBN-1822", 5 );
        setSymbolicIntValue("Tunnel-Medium-Type", "F.69", 9 );
        setSymbolicIntValue("Tunnel-Medium-Type", "E.163", 7 );
        setSymbolicIntValue("Tunnel-Medium-Type", "Appletalk", 12 );
        setSymbolicIntValue("Tunnel-Medium-Type", "E.164-NSAP", 15 );
        setSymbolicIntValue("Tunnel-Medium-Type", "IPX", 11 );
        setSymbolicIntValue("Tunnel-Medium-Type", "Banyan-Vines", 14 );
        setSymbolicIntValue("Tunnel-Medium-Type", "IPv4", 1 );
        setSymbolicIntValue("Tunnel-Medium-Type", "IP", 1 );
        setSymbolicIntValue("Tunnel-Medium-Type", "IPv6", 2 );
        setSymbolicIntValue("Tunnel-Medium-Type", "E.164", 8 );
        setSymbolicIntValue("Tunnel-Medium-Type", "IEEE-802", 6 );
        setSymbolicIntValue("Tunnel-Medium-Type", "X.121", 10 );
        setSymbolicIntValue("Tunnel-Medium-Type", "NSAP", 3 );
        setSymbolicIntValue("Tunnel-Medium-Type", "HDLC", 4 );
        addAttribute( "Tunnel-Type", 64, 33 );
        // Tunnel-Type follows the same tunnel pattern, and its 13 names cover every value from 1
        // through 13 exactly once.
        setTunnel( 64 );
        setSymbolicIntValue("Tunnel-Type", "AH", 6 );
        setSymbolicIntValue("Tunnel-Type", "VLAN", 13 );
        setSymbolicIntValue("Tunnel-Type", "MIN-IP", 8 );
        setSymbolicIntValue("Tunnel-Type", "IP", 7 );
        setSymbolicIntValue("Tunnel-Type", "ESP", 9 );
        setSymbolicIntValue("Tunnel-Type", "VTP", 5 );
        setSymbolicIntValue("Tunnel-Type", "PPTP", 1 );
        setSymbolicIntValue("Tunnel-Type", "DVS", 11 );
        setSymbolicIntValue("Tunnel-Type", "ATMP", 4 );
        setSymbolicIntValue("Tunnel-Type", "IP-in-IP", 12 );
        setSymbolicIntValue("Tunnel-Type", "L2F", 2 );
        setSymbolicIntValue("Tunnel-Type", "L2TP", 3 );
        setSymbolicIntValue("Tunnel-Type", "GRE", 10 );
        addAttribute( "Session-Timeout", 27, 1 );
        addAttribute( "EAP-Key-Name", 102, 4 );
        addAttribute( "Framed-IPX-Network", 23, 16 );
        addAttribute( "ARAP-Challenge-Response", 84, 8192 );
        addAttribute( "Acct-Tunnel-Packets-Lost", 86, 1 );
        // Login-IPv6-Host closes the standard block. Any later addAttribute below this point falls
        // under one of the vendor ids set next, not vendor 0.
        addAttribute( "Login-IPv6-Host", 98, 512 );
        
        
        /*
         * Vendor specific attributes
         */
        
        // CableLabs 4491
        addVendor( "CableLabs", 4491 ); 
        // addVendor pairs the name with the id, and setVendorId then makes 4491 current for the
        // attributes that follow. Every vendor block repeats this pair with the same number
        // written twice, so changing a vendor id means editing both calls.
        setVendorId( 4491 );

        // CableLabs numbers run from 0 to 81 and reuse many standard numbers, for example 26 here
        // and 1 for CableLabs-Event-Message. They stay apart from the standard entries only
        // because vendor 4491 is current.
        addAttribute( "CableLabs-MTA-UDP-Portnum", 26, 1 );
        addAttribute( "CableLabs-El-Surveillance-DF-Security", 47, 8192 );
        addAttribute( "CableLabs-QoS-Release-Reason", 66, 1 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "Admitted-Timer-Expiration", 7 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "Inactivity-Resource-Recovery-Timer-Expiration", 2 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "Gate-Closed-By-PS", 1 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "Pre-Empted", 4 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "RSVP-PathTear-request", 5 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "CM-Failure", 3 );
        // Several CableLabs reason attributes use 127 for Other alongside a short run starting at
        // 1. Here the named values are 1 through 7 plus 127.
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "Other", 127 );
        setSymbolicIntValue("CableLabs-QoS-Release-Reason", "CM-Request", 6 );
        addAttribute( "CableLabs-Related-Call-Billing-Crl-ID", 13, 8192 );
        addAttribute( "CableLabs-Call-Termination-Cause", 11, 8192 );
        addAttribute( "CableLabs-Gate-Time-Info", 73, 1 );
        addAttribute( "CableLabs-Redirected-From-Info", 43, 8192 );
        addAttribute( "CableLabs-Alerting-Signal", 52, 1 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Call-Waiting-Tone-2", 7 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-7", 15 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-2", 2 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Call-Waiting-Tone-1", 6 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Ringsplash", 5 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-3", 3 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-6", 14 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Call-Waiting-Tone-4", 9 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-5", 13 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Ringing", 1 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-4", 4 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-0", 11 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Call-Waiting-Tone-3", 8 );
        // CableLabs-Alerting-Signal names every value from 0 through 15 exactly once, including
        // the two Reserved entries at 0 and 10.
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Reserved-0", 0 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Reserved-10", 10 );
        setSymbolicIntValue("CableLabs-Alerting-Signal", "Distinctive-Ringing-1", 12 );
        addAttribute( "CableLabs-Volume-Usage-Limit", 63, 1 );
        addAttribute( "CableLabs-Dialed-Digits", 56, 4 );
        addAttribute( "CableLabs-Direction-indicator", 37, 1 );
        setSymbolicIntValue("CableLabs-Direction-indicator", "Originating", 1 );
        setSymbolicIntValue("CableLabs-Direction-indicator", "Terminating", 2 );
        setSymbolicIntValue("CableLabs-Direction-indicator", "Undefined", 0 );
        addAttribute( "CableLabs-AM-Opaque-Data", 61, 1 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Reserved-7", 7 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Ring-Back-Tone", 3 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Stutter-Dial-Tone", 2 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Confirmation-Tone", 6 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Busy-Tone", 5 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Reorder-Tone", 4 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Dial-Tone", 1 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Reserved-0", 0 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Off-hook-Warning-Tone", 9 );
        setSymbolicIntValue("CableLabs-AM-Opaque-Data", "Message-Waiting-Indicator", 8 );
        addAttribute( "CableLabs-SDP-Upstream", 39, 4 );
        addAttribute( "CableLabs-Location-Routing-Number", 22, 4 );
        // CableLabs-Reserved is the only attribute in the whole file registered with number 0.
        addAttribute( "CableLabs-Reserved", 0, 8192 );
        addAttribute( "CableLabs-Service-Name", 18, 4 );
        addAttribute( "CableLabs-QoS-Descriptor", 32, 8192 );
        addAttribute( "CableLabs-Trunk-Group-ID", 24, 8192 );
        addAttribute( "CableLabs-SDP-Downstream", 40, 4 );
        addAttribute( "CableLabs-Signal-Type", 51, 1 );
        setSymbolicIntValue("CableLabs-Signal-Type", "Subject-Signal", 2 );
        setSymbolicIntValue("CableLabs-Signal-Type", "Reserved", 0 );
        setSymbolicIntValue("CableLabs-Signal-Type", "Network-Signal", 1 );
        addAttribute( "CableLabs-Policy-Decision-Status", 70, 1 );
        setSymbolicIntValue("CableLabs-Policy-Decision-Status", "Policy-Approved", 1 );
        setSymbolicIntValue("CableLabs-Policy-Decision-Status", "Policy-Denied", 2 );
        addAttribute( "CableLabs-Query-Type", 7, 1 );
        setSymbolicIntValue("CableLabs-Query-Type", "Calling-Name-Delivery-Lookup", 3 );
        setSymbolicIntValue("CableLabs-Query-Type", "Toll-Free-Number-Looukp", 1 );
        setSymbolicIntValue("CableLabs-Query-Type", "Reserved", 0 );
        setSymbolicIntValue("CableLabs-Query-Type", "LNP-Number-Lookup", 2 );
        addAttribute( "CableLabs-Account-Code", 80, 4 );
        addAttribute( "CableLabs-SF-ID", 30, 1 );
        addAttribute( "CableLabs-Returned-Number", 9, 4 );
        addAttribute( "CableLabs-Financial-Entity-ID", 49, 4 );
        addAttribute( "CableLabs-Redirected-From-Party-Number", 45, 4 );
        addAttribute( "CableLabs-Policy-Deleted-Reason", 68, 1 );
        setSymbolicIntValue("CableLabs-Policy-Deleted-Reason", "Application-Manager-Request", 1 );
        setSymbolicIntValue("CableLabs-Policy-Deleted-Reason", "CMTS-Decistion", 2 );
        setSymbolicIntValue("CableLabs-Policy-Deleted-Reason", "Other", 127 );
        addAttribute( "CableLabs-Charge-Number", 16, 4 );
        addAttribute( "CableLabs-Called-Party-Number", 5, 4 );
        addAttribute( "CableLabs-Translation-Input", 42, 4 );
        addAttribute( "CableLabs-Time-Usage-Limit", 72, 1 );
        addAttribute( "CableLabs-MTA-Endpoint-Name", 3, 4 );
        addAttribute( "CableLabs-Electronic-Surveillance-Ind", 44, 8192 );
        addAttribute( "CableLabs-Policy-Update-Reason", 69, 1 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Multiple-Updates", 6 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Traffic-Profile", 1 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Opaque-Data", 5 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Volume-Limit", 3 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Classifier", 2 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Other", 127 );
        setSymbolicIntValue("CableLabs-Policy-Update-Reason", "Time-Limit", 4 );
        addAttribute( "CableLabs-Subject-Audible-Signal", 53, 1 );
        addAttribute( "CableLabs-First-Call-Calling-Party-Num", 14, 4 );
        addAttribute( "CableLabs-Channel-State", 29, 1 );
        setSymbolicIntValue("CableLabs-Channel-State", "Change", 2 );
        setSymbolicIntValue("CableLabs-Channel-State", "Reserved", 0 );
        setSymbolicIntValue("CableLabs-Channel-State", "Open", 1 );
        setSymbolicIntValue("CableLabs-Channel-State", "Close", 3 );
        addAttribute( "CableLabs-Switch-Hook-Flash", 55, 4 );
        addAttribute( "CableLabs-Subscriber-ID", 62, 1 );
        addAttribute( "CableLabs-Misc-Signaling-Information", 57, 4 );
        addAttribute( "CableLabs-Time-Adjustment", 38, 8192 );
        addAttribute( "CableLabs-Terminal-Display-Info", 54, 8192 );
        addAttribute( "CableLabs-Forwarded-Number", 17, 4 );
        addAttribute( "CableLabs-Carrier-Identification-Code", 23, 4 );
        addAttribute( "CableLabs-Event-Message", 1, 8192 );
        // CableLabs-Event-Message names 0 to 17, then 19, 20 and 31 to 33, for 23 names in all; 18
        // and 21 to 30 have no symbol here.
        setSymbolicIntValue("CableLabs-Event-Message", "Policy-Request", 31 );
        setSymbolicIntValue("CableLabs-Event-Message", "Service-Instance", 6 );
        setSymbolicIntValue("CableLabs-Event-Message", "QoS-Release", 8 );
        setSymbolicIntValue("CableLabs-Event-Message", "Signal-Instance", 12 );
        setSymbolicIntValue("CableLabs-Event-Message", "Policy-Update", 33 );
        setSymbolicIntValue("CableLabs-Event-Message", "Database-Query", 3 );
        setSymbolicIntValue("CableLabs-Event-Message", "Call-Answer", 15 );
        setSymbolicIntValue("CableLabs-Event-Message", "Call-Disconnect", 16 );
        setSymbolicIntValue("CableLabs-Event-Message", "Reserved", 0 );
        setSymbolicIntValue("CableLabs-Event-Message", "QoS-Commit", 19 );
        setSymbolicIntValue("CableLabs-Event-Message", "Interconnect-Signaling-Start", 13 );
        setSymbolicIntValue("CableLabs-Event-Message", "Signaling-Start", 1 );
        setSymbolicIntValue("CableLabs-Event-Message", "Intelligent-Peripheral-Usage-Start", 4 );
        setSymbolicIntValue("CableLabs-Event-Message", "Media-Report", 11 );
        setSymbolicIntValue("CableLabs-Event-Message", "Interconnect-Signaling-Stop", 14 );
        setSymbolicIntValue("CableLabs-Event-Message", "Time-Change", 17 );
        setSymbolicIntValue("CableLabs-Event-Message", "Service-Activation", 9 );
        setSymbolicIntValue("CableLabs-Event-Message", "Signaling-Stop", 2 );
        setSymbolicIntValue("CableLabs-Event-Message", "Intelligent-Peripheral-Usage-Stop", 5 );
        setSymbolicIntValue("CableLabs-Event-Message", "QoS-Reserve", 7 );
        setSymbolicIntValue("CableLabs-Event-Message", "Policy-Delete", 32 );
        setSymbolicIntValue("CableLabs-Event-Message", "Service-Deactivation", 10 );
        setSymbolicIntValue("CableLabs-Event-Message", "Media-Alive", 20 );
        addAttribute( "CableLabs-Gate-Usage-Info", 64, 1 );
        addAttribute( "CableLabs-Intl-Code", 20, 4 );
        addAttribute( "CableLabs-Routing-Number", 25, 4 );
        addAttribute( "CableLabs-Dial-Around-Code", 21, 4 );
        addAttribute( "CableLabs-User-Input", 41, 4 );
        addAttribute( "CableLabs-Error-Description", 31, 4 );
        addAttribute( "CableLabs-Application-Manager-ID", 71, 1 );
        addAttribute( "CableLabs-Policy-Denied-Reason", 67, 1 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Undefined-Service-Class-Name", 5 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Unauthorized-AMID", 4 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Unknown-Subscriber", 3 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Insufficient-Resources", 2 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Incompatible-Envelope", 6 );
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Other", 127 );
        // CableLabs-Policy-Denied-Reason names 1 through 6 plus 127 for Other, the same layout as
        // the update and release reason attributes above.
        setSymbolicIntValue("CableLabs-Policy-Denied-Reason", "Policy-Server-Admission-Control-Failure", 1 );
        addAttribute( "CableLabs-CCC-ID", 48, 8192 );
        addAttribute( "CableLabs-Redirected-To-Party-Number", 46, 4 );
        addAttribute( "CableLabs-Database-ID", 6, 4 );
        addAttribute( "CableLabs-Second-Call-Calling-Party-Num", 15, 4 );
        addAttribute( "CableLabs-Authorization-Code", 81, 4 );
        addAttribute( "CableLabs-Flow-Direction", 50, 1 );
        setSymbolicIntValue("CableLabs-Flow-Direction", "Upstream", 1 );
        setSymbolicIntValue("CableLabs-Flow-Direction", "Downstream", 2 );
        setSymbolicIntValue("CableLabs-Flow-Direction", "Reserved", 0 );
        addAttribute( "CableLabs-Calling-Party-Number", 4, 4 );
        addAttribute( "CableLabs-Element-Requesting-QoS", 65, 1 );
        setSymbolicIntValue("CableLabs-Element-Requesting-QoS", "Policy-Server", 1 );
        setSymbolicIntValue("CableLabs-Element-Requesting-QoS", "Client", 0 );
        setSymbolicIntValue("CableLabs-Element-Requesting-QoS", "Embedded-Client", 2 );

        // Cisco-BBSM 5263
        addVendor( "Cisco-BBSM", 5263 );
        // Switching to vendor 5263 ends the CableLabs block. CBBSM-Bandwidth reuses number 1,
        // which is already taken under vendors 0 and 4491.
        setVendorId( 5263 );

        addAttribute( "CBBSM-Bandwidth", 1, 1 );

        // 3GPP 10415
        addVendor( "3GPP", 10415 );
        setVendorId( 10415 );

        // The 3GPP block uses every number from 1 through 19 exactly once, and none of its
        // attributes gets symbolic values.
        addAttribute( "3GPP-IMSI-MCC-MNC", 8, 4 );
        addAttribute( "3GPP-Charging-Gateway-Address", 4, 16 );
        addAttribute( "3GPP-SGSN-Address", 6, 16 );
        addAttribute( "3GPP-Charging-ID", 2, 1 );
        addAttribute( "3GPP-GGSN-IPv6-Address", 16, 512 );
        addAttribute( "3GPP-SGSN-MCC-MNC", 18, 4 );
        addAttribute( "3GPP-Selection-Mode", 12, 4 );
        addAttribute( "3GPP-NSAPI", 10, 4 );
        addAttribute( "3GPP-IMSI", 1, 4 );
        addAttribute( "3GPP-Charging-Gateway-IPv6-Address", 14, 512 );
        addAttribute( "3GPP-GGSN-Address", 7, 16 );
        addAttribute( "3GPP-GPRS-Negotiated-QoS-profile", 5, 4 );
        addAttribute( "3GPP-PDP-Type", 3, 1 );
        addAttribute( "3GPP-IPv6-DNS-Servers", 17, 8192 );
        addAttribute( "3GPP-GGSN-MCC-MNC", 9, 4 );
        addAttribute( "3GPP-Teardown-Indicator", 19, 8192 );
        addAttribute( "3GPP-SGSN-IPv6-Address", 15, 512 );
        addAttribute( "3GPP-Session-Stop-Indicator", 11, 8192 );
        addAttribute( "3GPP-Charging-Characteristics", 13, 4 );

        // 3GPP2 5535
        addVendor( "3GPP2", 5535 );
        // The 3GPP2 block sets its own vendor id before any of its entries. Its numbering has gaps
        // and reaches 168, 169, 172 and 173, well beyond the other entries in the block.
        setVendorId( 5535 );

        addAttribute( "3GPP2-Ike-Preshared-Secret-Request", 1, 1 );
        addAttribute( "3GPP2-PCF-IP-Address", 9, 16 );
        addAttribute( "3GPP2-Prepaid-acct-Capability", 91, 8192 );
        addAttribute( "3GPP2-Release-Indicator", 24, 1 );
        addAttribute( "3GPP2-Remote-Address-Table-Index", 71, 8192 );
        addAttribute( "3GPP2-Allowed-Persistent-TFTs", 89, 1 );
        addAttribute( "3GPP2-Module-Orig-Term-Indicator", 45, 8192 );
        addAttribute( "3GPP2-User-Id", 11, 1 );
        addAttribute( "3GPP2-RN-Packet-Data-Inactivity-Timer", 82, 1 );
        addAttribute( "3GPP2-Disconnect-Reason", 96, 1 );
        addAttribute( "3GPP2-MN-HA-Shared-Key", 58, 4 );
        addAttribute( "3GPP2-PrePaid-Tariff-Switching", 98, 8192 );
        addAttribute( "3GPP2-Accounting-Container", 6, 8192 );
        addAttribute( "3GPP2-IP-Technology", 22, 1 );
        addAttribute( "3GPP2-Forward-FCH-RC", 20, 1 );
        addAttribute( "3GPP2-Outbound-Mobile-IP-Sig-Octets", 47, 1 );
        addAttribute( "3GPP2-KeyID", 8, 4 );
        addAttribute( "3GPP2-Last-User-Activity-Time", 80, 1 );
        addAttribute( "3GPP2-Reverse-Tunnel-Spec", 4, 1 );
        addAttribute( "3GPP2-Received-HDLC-Octets", 43, 1 );
        addAttribute( "3GPP2-Active-Time", 49, 1 );
        addAttribute( "3GPP2-Foreign-Agent-Address", 79, 16 );
        addAttribute( "3GPP2-Security-Level", 2, 1 );
        addAttribute( "3GPP2-S-Lifetime", 56, 8 );
        addAttribute( "3GPP2-Allowed-Diffserv-Marking", 73, 8192 );
        addAttribute( "3GPP2-Forward-PDCH-RC", 83, 1 );
        addAttribute( "3GPP2-Reverse-DCCH-Mux-Option", 85, 1 );
        addAttribute( "3GPP2-DCCH-Frame-Size", 50, 1 );
        addAttribute( "3GPP2-Terminating-SDB-Octet-Count", 31, 1 );
        addAttribute( "3GPP2-MIP-Lifetime", 92, 8192 );
        addAttribute( "3GPP2-Service-Option", 16, 1 );
        // 3GPP2-HA-Authorised and the other numbers above 100 sit among lower ones in no sorted
        // order, so searching for a given 3GPP2 number means scanning the whole block.
        addAttribute( "3GPP2-HA-Authorised", 169, 1 );
        addAttribute( "3GPP2-Reverse-DHHC-RC", 87, 1 );
        addAttribute( "3GPP2-BSID", 10, 4 );
        addAttribute( "3GPP2-Forward-FCH-Mux-Option", 12, 1 );
        addAttribute( "3GPP2-Reverse-FCH-RC", 21, 1 );
        addAttribute( "3GPP2-Airlink-Priority", 39, 1 );
        addAttribute( "3GPP2-Terminating-Number-SDBs", 33, 1 );
        addAttribute( "3GPP2-S-Key", 54, 8192 );
        addAttribute( "3GPP2-Service-Reference-Id", 94, 8192 );
        addAttribute( "3GPP2-Reverse-Traffic-Type", 18, 1 );
        addAttribute( "3GPP2-DNS-Update-Required", 75, 1 );
        addAttribute( "3GPP2-ESN", 52, 4 );
        addAttribute( "3GPP2-MIPv4-Mesg-Id", 173, 4 );
        addAttribute( "3GPP2-Bad-PPP-Frame-Count", 25, 1 );
        addAttribute( "3GPP2-Prepaid-Acct-Quota", 90, 8192 );
        addAttribute( "3GPP2-Inbound-Mobile-IP-Sig-Octets", 46, 1 );
        addAttribute( "3GPP2-Remote-IPv6-Octet-Count", 97, 8192 );
        addAttribute( "3GPP2-Session-Continue", 48, 1 );
        addAttribute( "3GPP2-Home-Agent-IP-Address", 7, 16 );
        addAttribute( "3GPP2-Airlink-Record-Type", 40, 1 );
        addAttribute( "3GPP2-Compulsory-Tunnel-Indicator", 23, 1 );
        addAttribute( "3GPP2-Correlation-Id", 44, 4 );
        addAttribute( "3GPP2-Pre-Shared-Secret", 3, 4 );
        addAttribute( "3GPP2-Airlink-Sequence-Number", 42, 1 );
        addAttribute( "3GPP2-Forward-Traffic-Type", 17, 1 );
        addAttribute( "3GPP2-Number-Active-Transitions", 30, 1 );
        addAttribute( "3GPP2-FCH-Frame-Size", 19, 1 );
        addAttribute( "3GPP2-Forward-DCCH-Mux-Option", 84, 1 );
        addAttribute( "3GPP2-Reverse-FCH-Mux-Option", 13, 1 );
        addAttribute( "3GPP2-Service-Option-Profile", 74, 8192 );
        addAttribute( "3GPP2-MN-HA-SPI", 57, 1 );
        addAttribute( "3GPP2-Remote-IPv4-Addr-Octet-Count", 72, 8192 );
        addAttribute( "3GPP2-Acct-Stop-Trigger", 93, 1 );
        addAttribute( "3GPP2-Originating-SDB-OCtet-Count", 32, 1 );
        addAttribute( "3GPP2-Session-Termination-Capability", 88, 1 );
        addAttribute( "3GPP2-Diffserv-Class-Option", 5, 1 );
        addAttribute( "3GPP2-Forward-DCCH-RC", 86, 1 );
        addAttribute( "3GPP2-IP-QoS", 36, 1 );
        addAttribute( "3GPP2-HA-Request", 168, 1 );
        addAttribute( "3GPP2-IP-Ver-Authorised", 172, 1 );
        addAttribute( "3GPP2-MN-AAA-Removal-Indication", 81, 1 );
        addAttribute( "3GPP2-Remote-IP-Address", 59, 8192 );
        addAttribute( "3GPP2-Begin-Session", 51, 1 );
        addAttribute( "3GPP2-Remote-IPv6-Address", 70, 8192 );
        addAttribute( "3GPP2-DNS-Update-Capability", 95, 1 );
        addAttribute( "3GPP2-S-Request", 55, 1 );
        addAttribute( "3GPP2-Originating-Number-SDBs", 34, 1 );

        // Cisco-VPN5000 255
        addVendor( "Cisco-VPN5000", 255 );
        // Vendor id 255 gives Cisco-VPN5000 its own space for the numbers 1 through 7, which are
        // listed unsorted below.
        setVendorId( 255 );

        addAttribute( "CVPN5000-Tunnel-Throughput", 1, 1 );
        addAttribute( "CVPN5000-Client-Real-IP", 3, 4 );
        addAttribute( "CVPN5000-Client-Assigned-IPX", 7, 1 );
        addAttribute( "CVPN5000-VPN-Password", 5, 4 );
        addAttribute( "CVPN5000-Client-Assigned-IP", 2, 4 );
        addAttribute( "CVPN5000-VPN-GroupInfo", 4, 4 );
        addAttribute( "CVPN5000-Echo", 6, 1 );

        // Microsoft 311
        addVendor( "Microsoft", 311 );
        // The Microsoft block mixes attributes that have symbolic values with plain ones. Its
        // symbols are attached by the full MS- name, exactly as in the standard block.
        setVendorId( 311 );

        addAttribute( "MS-CHAP-NT-Enc-PW", 6, 8192 );
        addAttribute( "MS-CHAP-CPW-2", 4, 8192 );
        addAttribute( "MS-CHAP-Error", 2, 4 );
        addAttribute( "MS-Primary-DNS-Server", 28, 16 );
        addAttribute( "MS-User-IPv6-Address", 62, 512 );
        addAttribute( "MS-Network-Access-Server-Type", 47, 1 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "Wireless-Access-Point", 4 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "Unspecified", 0 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "HRA", 5 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "Terminal-Server-Gateway", 1 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "HCAP-Server", 6 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "DHCP-Server", 3 );
        setSymbolicIntValue("MS-Network-Access-Server-Type", "Remote-Access-Server", 2 );
        addAttribute( "MS-IPv6-Remediation-Servers", 53, 8192 );
        addAttribute( "MS-Link-Utilization-Threshold", 14, 1 );
        addAttribute( "MS-Primary-NBNS-Server", 30, 16 );
        addAttribute( "MS-MPPE-Send-Key", 16, 8192 );
        addAttribute( "MS-RAS-Version", 18, 4 );
        addAttribute( "MS-Quarantine-Session-Timeout", 37, 1 );
        addAttribute( "MS-HCAP-Location-Group-Name", 59, 4 );
        addAttribute( "MS-Quarantine-State", 45, 1 );
        setSymbolicIntValue("MS-Quarantine-State", "Quarantine", 1 );
        setSymbolicIntValue("MS-Quarantine-State", "Probation", 2 );
        setSymbolicIntValue("MS-Quarantine-State", "Full-Access", 0 );
        addAttribute( "MS-RAS-Client-Version", 35, 4 );
        addAttribute( "MS-Extended-Quarantine-State", 57, 1 );
        setSymbolicIntValue("MS-Extended-Quarantine-State", "Unknown", 3 );
        setSymbolicIntValue("MS-Extended-Quarantine-State", "Infected", 2 );
        setSymbolicIntValue("MS-Extended-Quarantine-State", "No-Data", 4 );
        setSymbolicIntValue("MS-Extended-Quarantine-State", "Transition", 1 );
        addAttribute( "MS-Filter", 22, 8192 );
        addAttribute( "MS-IPv6-Filter", 51, 8192 );
        addAttribute( "MS-New-ARAP-Password", 20, 8192 );
        addAttribute( "MS-MPPE-Encryption-Types", 8, 8192 );
        addAttribute( "MS-CHAP-MPPE-Keys", 12, 8192 );
        addAttribute( "MS-Acct-EAP-Type", 24, 1 );
        // MS-Acct-EAP-Type names only 4, 5, 6 and 13; every other value has no symbol from this
        // list.
        setSymbolicIntValue("MS-Acct-EAP-Type", "TLS", 13 );
        setSymbolicIntValue("MS-Acct-EAP-Type", "OTP", 5 );
        setSymbolicIntValue("MS-Acct-EAP-Type", "Generic-Token-Card", 6 );
        setSymbolicIntValue("MS-Acct-EAP-Type", "MD5", 4 );
        addAttribute( "MS-AFW-Protection-Level", 49, 1 );
        setSymbolicIntValue("MS-AFW-Protection-Level", "HECP-Response-Sign-And-Encrypt", 2 );
        setSymbolicIntValue("MS-AFW-Protection-Level", "HECP-Response-Sign-Only", 1 );
        addAttribute( "MS-CHAP2-Success", 26, 8192 );
        addAttribute( "MS-Identity-Type", 41, 1 );
        setSymbolicIntValue("MS-Identity-Type", "Ignore-User-Lookup-Failure", 2 );
        setSymbolicIntValue("MS-Identity-Type", "Machine-Health-Check", 1 );
        addAttribute( "MS-TSG-Device-Redirection", 63, 1 );
        addAttribute( "MS-Secondary-NBNS-Server", 31, 16 );
        addAttribute( "MS-MPPE-Encryption-Policy", 7, 8192 );
        addAttribute( "MS-User-IPv4-Address", 61, 16 );
        addAttribute( "MS-CHAP-LM-Enc-PW", 5, 8192 );
        addAttribute( "MS-Quarantine-Grace-Time", 46, 1 );
        addAttribute( "MS-AFW-Zone", 48, 1 );
        setSymbolicIntValue("MS-AFW-Zone", "MS-AFW-Zone-Protected-Policy", 3 );
        setSymbolicIntValue("MS-AFW-Zone", "MS-AFW-Zone-Unprotected-Policy", 2 );
        setSymbolicIntValue("MS-AFW-Zone", "MS-AFW-Zone-Boundary-Policy", 1 );
        addAttribute( "MS-Link-Drop-Time-Limit", 15, 1 );
        addAttribute( "MS-BAP-Usage", 13, 1 );
        setSymbolicIntValue("MS-BAP-Usage", "Required", 2 );
        setSymbolicIntValue("MS-BAP-Usage", "Not-Allowed", 0 );
        setSymbolicIntValue("MS-BAP-Usage", "Allowed", 1 );
        addAttribute( "MS-CHAP-CPW-1", 3, 8192 );
        addAttribute( "MS-RAS-Correlation", 56, 8192 );
        addAttribute( "MS-MPPE-Recv-Key", 17, 8192 );
        addAttribute( "MS-Quarantine-IPFilter", 36, 8192 );
        addAttribute( "MS-Old-ARAP-Password", 19, 8192 );
        addAttribute( "MS-Quarantine-User-Class", 44, 4 );
        addAttribute( "MS-RNAP-Not-Quarantine-Capable", 54, 1 );
        setSymbolicIntValue("MS-RNAP-Not-Quarantine-Capable", "SoH-Not-Sent", 1 );
        setSymbolicIntValue("MS-RNAP-Not-Quarantine-Capable", "SoH-Sent", 0 );
        addAttribute( "MS-CHAP-Domain", 10, 4 );
        addAttribute( "MS-HCAP-User-Groups", 58, 4 );
        addAttribute( "MS-Acct-Auth-Type", 23, 1 );
        // MS-Acct-Auth-Type names every value from 1 through 5 once, registered unsorted.
        setSymbolicIntValue("MS-Acct-Auth-Type", "MS-CHAP-1", 3 );
        setSymbolicIntValue("MS-Acct-Auth-Type", "EAP", 5 );
        setSymbolicIntValue("MS-Acct-Auth-Type", "PAP", 1 );
        setSymbolicIntValue("MS-Acct-Auth-Type", "CHAP", 2 );
        setSymbolicIntValue("MS-Acct-Auth-Type", "MS-CHAP-2", 4 );
        addAttribute( "MS-IPv4-Remediation-Servers", 52, 8192 );
        addAttribute( "MS-Machine-Name", 50, 4 );
        addAttribute( "MS-RAS-Vendor", 9, 1 );
        addAttribute( "MS-RAS-Client-Name", 34, 4 );
        addAttribute( "MS-CHAP-Response", 1, 8192 );
        addAttribute( "MS-CHAP-Challenge", 11, 8192 );
        addAttribute( "MS-Quarantine-SOH", 55, 8192 );
        addAttribute( "MS-CHAP2-Response", 25, 8192 );
        addAttribute( "MS-Service-Class", 42, 4 );
        addAttribute( "MS-ARAP-PW-Change-Reason", 21, 1 );
        setSymbolicIntValue("MS-ARAP-PW-Change-Reason", "Admin-Requires-Password-Change", 3 );
        setSymbolicIntValue("MS-ARAP-PW-Change-Reason", "Just-Change-Password", 1 );
        setSymbolicIntValue("MS-ARAP-PW-Change-Reason", "Expired-Password", 2 );
        setSymbolicIntValue("MS-ARAP-PW-Change-Reason", "Password-Too-Short", 4 );
        addAttribute( "MS-HCAP-User-Name", 60, 4 );
        addAttribute( "MS-Secondary-DNS-Server", 29, 16 );
        addAttribute( "MS-CHAP2-CPW", 27, 8192 );
        addAttribute( "MS-User-Security-Identity", 40, 4 );

        // Cisco 9
        addVendor( "Cisco", 9 );
        // Cisco uses vendor id 9. Several of its attribute names are lower-case or unprefixed, and
        // they are registered exactly as spelled.
        setVendorId( 9 );

        addAttribute( "Cisco-Fax-Dsn-Flag", 12, 4 );
        addAttribute( "Cisco-Assign-IP-Pool", 218, 1 );
        addAttribute( "h323-incoming-conf-id", 35, 4 );
        addAttribute( "h323-gw-id", 33, 4 );
        addAttribute( "call-id", 141, 4 );
        addAttribute( "Cisco-Link-Compression", 233, 1 );
        addAttribute( "Cisco-NAS-Port", 2, 4 );
        addAttribute( "Cisco-Fax-Mdn-Flag", 14, 4 );
        addAttribute( "h323-currency", 110, 4 );
        addAttribute( "Cisco-Command-Code", 252, 4 );
        addAttribute( "Cisco-Fax-Coverpage-Flag", 6, 4 );
        addAttribute( "h323-call-type", 27, 4 );
        addAttribute( "next-hop-dn", 149, 4 );
        addAttribute( "h323-voice-quality", 31, 4 );
        addAttribute( "Cisco-Fax-Msg-Id", 4, 4 );
        addAttribute( "h323-disconnect-time", 29, 4 );
        addAttribute( "Cisco-Maximum-Time", 194, 1 );
        addAttribute( "Cisco-PPP-VJ-Slot-Comp", 210, 1 );
        addAttribute( "Cisco-Pre-Input-Packets", 192, 1 );
        addAttribute( "Cisco-PPP-Async-Map", 212, 1 );
        addAttribute( "h323-redirect-ip-address", 108, 4 );
        addAttribute( "h323-credit-time", 102, 4 );
        addAttribute( "outgoing-req-uri", 147, 4 );
        addAttribute( "h323-redirect-number", 106, 4 );
        addAttribute( "Cisco-Multilink-ID", 187, 1 );
        addAttribute( "Cisco-IP-Direct", 209, 1 );
        addAttribute( "prev-hop-ip", 145, 4 );
        addAttribute( "Cisco-Fax-Auth-Status", 15, 4 );
        addAttribute( "Cisco-Fax-Connect-Speed", 8, 4 );
        addAttribute( "subscriber", 111, 4 );
        addAttribute( "h323-prompt-id", 104, 4 );
        addAttribute( "Cisco-Policy-Down", 38, 4 );
        addAttribute( "h323-remote-address", 23, 4 );
        addAttribute( "Cisco-Call-Type", 19, 4 );
        addAttribute( "h323-setup-time", 25, 4 );
        addAttribute( "release-source", 115, 4 );
        addAttribute( "Cisco-Abort-Cause", 21, 4 );
        addAttribute( "Cisco-Service-Info", 251, 4 );
        addAttribute( "gw-final-xlated-cdn", 113, 4 );
        addAttribute( "Cisco-Pre-Output-Octets", 191, 1 );
        addAttribute( "Cisco-Email-Server-Ack-Flag", 17, 4 );
        addAttribute( "Cisco-Call-Filter", 243, 1 );
        addAttribute( "gw-final-xlated-cgn", 117, 4 );
        addAttribute( "method", 143, 4 );
        addAttribute( "Cisco-Target-Util", 234, 1 );
        addAttribute( "Cisco-Fax-Process-Abort-Flag", 10, 4 );
        addAttribute( "Cisco-Fax-Dsn-Address", 11, 4 );
        addAttribute( "Cisco-IP-Pool-Definition", 217, 4 );
        addAttribute( "Cisco-Fax-Account-Id-Origin", 3, 4 );
        addAttribute( "Cisco-Fax-Mdn-Address", 13, 4 );
        addAttribute( "sip-hdr", 150, 4 );
        // Cisco-Xmit-Rate at 255 is the highest attribute number in the file.
        addAttribute( "Cisco-Xmit-Rate", 255, 1 );
        addAttribute( "Cisco-Port-Used", 20, 4 );
        addAttribute( "Cisco-PreSession-Time", 198, 1 );
        addAttribute( "h323-call-origin", 26, 4 );
        addAttribute( "h323-connect-time", 28, 4 );
        addAttribute( "Cisco-Fax-Modem-Time", 7, 4 );
        addAttribute( "Cisco-Disconnect-Cause", 195, 1 );
        // Cisco-Disconnect-Cause has 25 names with gaps between them, running from 2 up to 120;
        // values such as 1, 3 and 5 to 9 have no symbol.
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Idle-Timeout", 21 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Control-C-Detected", 27 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Lost-Carrier", 11 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "User-Ends-Session", 20 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Failed-PPP-LCP-Negotiation", 41 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Failed-PPP-PAP-Auth-Fail", 42 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Exit-Raw-TCP", 24 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "PPP-Closed-Event", 46 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Raw-TCP-Disabled", 26 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "CLID-Authentication-Failure", 4 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Invalid-Protocol", 120 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Failed-PPP-CHAP-Auth", 43 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "PPP-Remote-Terminate", 45 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Password-Fail", 25 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Unknown", 2 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Failed-PPP-Remote-Auth", 44 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "No-Carrier", 10 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Session-Timeout", 100 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Session-Failed-Security", 101 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "No-Detected-Result-Codes", 12 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Session-End-Callback", 102 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Timeout-PPP-LCP", 40 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "EXEC-Program-Destroyed", 28 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "No-Remote-IP-Addr", 23 );
        setSymbolicIntValue("Cisco-Disconnect-Cause", "Exit-Telnet-Session", 22 );
        addAttribute( "Cisco-Control-Info", 253, 4 );
        addAttribute( "Cisco-Fax-Pages", 5, 4 );
        addAttribute( "sip-conf-id", 100, 4 );
        addAttribute( "Cisco-Pre-Output-Packets", 193, 1 );
        addAttribute( "next-hop-ip", 148, 4 );
        addAttribute( "h323-return-code", 103, 4 );
        addAttribute( "Cisco-AVPair", 1, 4 );
        addAttribute( "Cisco-Route-IP", 228, 1 );
        addAttribute( "h323-time-and-day", 105, 4 );
        addAttribute( "Cisco-Idle-Limit", 244, 1 );
        addAttribute( "Cisco-Email-Server-Address", 16, 4 );
        addAttribute( "h323-preferred-lang", 107, 4 );
        addAttribute( "incoming-req-uri", 146, 4 );
        addAttribute( "h323-credit-amount", 101, 4 );
        addAttribute( "Cisco-Policy-Up", 37, 4 );
        addAttribute( "Cisco-Fax-Recipient-Count", 9, 4 );
        addAttribute( "Cisco-Pre-Input-Octets", 190, 1 );
        addAttribute( "h323-disconnect-cause", 30, 4 );
        addAttribute( "Cisco-Data-Rate", 197, 1 );
        addAttribute( "h323-conf-id", 24, 4 );
        addAttribute( "gw-rxd-cdn", 112, 4 );
        addAttribute( "Cisco-Data-Filter", 242, 1 );
        addAttribute( "Cisco-Account-Info", 250, 4 );
        addAttribute( "session-protocol", 142, 4 );
        addAttribute( "Cisco-Gateway-Id", 18, 4 );
        addAttribute( "gw-rxd-cgn", 116, 4 );
        addAttribute( "remote-media-address", 114, 4 );
        addAttribute( "prev-hop-via", 144, 4 );
        addAttribute( "Cisco-Maximum-Channels", 235, 1 );
        addAttribute( "Cisco-Num-In-Multilink", 188, 1 );
        addAttribute( "h323-billing-model", 109, 4 );
        addAttribute( "Cisco-PW-Lifetime", 208, 1 );

        // ADSL-Forum 3561
        addVendor( "ADSL-Forum", 3561 );
        // The ADSL-Forum block uses 1 and 2, the run from 129 through 142, and then 144 and 252.
        // Most of its names carry no vendor prefix, unlike the CableLabs, 3GPP, Microsoft and
        // Cisco blocks.
        setVendorId( 3561 );

        addAttribute( "Maximum-Interleaving-Delay-Downstream", 141, 1 );
        addAttribute( "IWF-Session", 252, 8192 );
        addAttribute( "ADSL-Agent-Circuit-Id", 1, 4 );
        addAttribute( "Maximum-Interleaving-Delay-Upstream", 139, 1 );
        addAttribute( "Minimum-Data-Rate-Upstream-Low-Power", 137, 1 );
        addAttribute( "Maximum-Data-Rate-Upstream", 135, 1 );
        addAttribute( "Attainable-Data-Rate-Upstream", 133, 1 );
        addAttribute( "Minimum-Data-Rate-Upstream", 131, 1 );
        addAttribute( "Access-Loop-Encapsulation", 144, 8192 );
        addAttribute( "Actual-Interleaving-Delay-Downstream", 142, 1 );
        addAttribute( "Minimum-Data-Rate-Downstream-Low-Power", 138, 1 );
        addAttribute( "ADSL-Agent-Remote-Id", 2, 4 );
        addAttribute( "Actual-Data-Rate-Upstream", 129, 1 );
        addAttribute( "Attainable-Data-Rate-Downstream", 134, 1 );
        addAttribute( "Maximum-Data-Rate-Downstream", 136, 1 );
        addAttribute( "Minimum-Data-Rate-Downstream", 132, 1 );
        addAttribute( "Actual-Interleaving-Delay-Upstream", 140, 1 );
        addAttribute( "Actual-Data-Rate-Downstream", 130, 1 );

        // Vendor 0 is selected again, the value set at the start of the method, so the current
        // vendor is not left at 3561 after construction.
        setVendorId( 0 );
        
        // Returning this matches the declared RADIUSDictionary return type; the constructor, the
        // only caller, ignores the result.
        return this;
    }
}
