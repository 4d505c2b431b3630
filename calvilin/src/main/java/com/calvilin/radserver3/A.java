/*
 * Holds int constants for attribute type numbers, plus a static initializer that passes this
 * class's own name and the number 0 to VendorSpecific.addVendor. Every constant lies between 1 and
 * 255, so each fits in one unsigned byte. The first run climbs from 1 to 101, with two more at 206
 * and 207. A second run then counts down from 255 to 108. These are compile-time constants, so
 * callers read them without initializing the class, and the registration runs only when something
 * else triggers initialization.
 */
package com.calvilin.radserver3;

/**
Attribute numbers for the standard RADIUS attributes and the vendor attributes.
The class registers itself with VendorSpecific under vendor number 0.
*/
public class A{
static{
		// getClass().getName() on a fresh instance yields the fully qualified name,
		// com.calvilin.radserver3.A, which is the same string A.class.getName() gives. Building
		// that instance runs the implicit no-argument constructor, which does nothing else here.
		// The block runs once, for example on new A() or on Class.forName with initialization.
		// Reading a field such as A.User_Name does not run it, because its value is copied into
		// the caller at compile time.
		VendorSpecific.addVendor(new A().getClass().getName(), 0);
} //static

/**
 * Each value here is inlined into every class that uses it when that class is compiled. Changing a
 * number therefore means recompiling every user; a stale class file keeps the old value and raises
 * no error.
 */
public final static int User_Name = 1;
public final static int User_Password = 2;
public final static int CHAP_Password = 3;
public final static int NAS_IP_Address = 4;
public final static int NAS_Port = 5;
public final static int Service_Type = 6;
public final static int Framed_Protocol = 7;
public final static int Framed_IP_Address = 8;
public final static int Framed_IP_Netmask = 9;
public final static int Framed_Routing = 10;
public final static int Filter_Id = 11;
public final static int Framed_MTU = 12;
public final static int Framed_Compression = 13;
public final static int Login_IP_Host = 14;
public final static int Login_Service = 15;
public final static int Login_TCP_Port = 16;
public final static int Change_Password = 17;
public final static int Reply_Message = 18;
public final static int Callback_Number = 19;
public final static int Callback_Id = 20;
public final static int Password_Expiration = 21;
public final static int Framed_Route = 22;
public final static int Framed_IPX_Network = 23;
public final static int State = 24;
/**
 * A field named Class is legal, but inside this class an expression such as Class.forName(...) now
 * resolves Class as this int, because Java prefers a variable over a type for an ambiguous name.
 * Writing java.lang.Class.forName still reaches the library method.
 */
public final static int Class = 25;
public final static int Vendor_Specific = 26;
public final static int Session_Timeout = 27;
public final static int Idle_Timeout = 28;
public final static int Termination_Action = 29;
public final static int Called_Station_Id = 30;
public final static int Calling_Station_Id = 31;
public final static int NAS_Identifier = 32;
public final static int Proxy_State = 33;
public final static int Login_LAT_Service = 34;
public final static int Login_LAT_Node = 35;
public final static int Login_LAT_Group = 36;
public final static int Framed_AppleTalk_Link = 37;
public final static int Framed_AppleTalk_Network = 38;
public final static int Framed_AppleTalk_Zone = 39;
public final static int Acct_Status_Type = 40;
public final static int Acct_Delay_Time = 41;
public final static int Acct_Input_Octets = 42;
public final static int Acct_Output_Octets = 43;
public final static int Acct_Session_Id = 44;
public final static int Acct_Authentic = 45;
public final static int Acct_Session_Time = 46;
public final static int Acct_Input_Packets = 47;
public final static int Acct_Output_Packets = 48;
public final static int Acct_Terminate_Cause = 49;
public final static int Acct_Multi_Session_Id = 50;
public final static int Acct_Link_Count = 51;
public final static int Acct_Input_Gigawords = 52;
public final static int Acct_Output_Gigawords = 53;
/**
 * The Unassigned_ names fill the numbers that have no named attribute in this run (54, 56 to 59,
 * 92 and 93), so every number from 1 to 101 has a constant. Each of these names carries its number
 * in its text, so renumbering one would make name and value disagree.
 */
public final static int Unassigned_54 = 54;
public final static int Event_Timestamp = 55;
public final static int Unassigned_56 = 56;
public final static int Unassigned_57 = 57;
public final static int Unassigned_58 = 58;
public final static int Unassigned_59 = 59;
public final static int CHAP_Challenge = 60;
public final static int NAS_Port_Type = 61;
public final static int Port_Limit = 62;
public final static int Login_LAT_Port = 63;
public final static int Tunnel_Type = 64;
public final static int Tunnel_Medium_Type = 65;
public final static int Tunnel_Client_Endpoint = 66;
public final static int Tunnel_Server_Endpoint = 67;
public final static int Acct_Tunnel_Connection = 68;
public final static int Tunnel_Password = 69;
public final static int ARAP_Password = 70;
public final static int ARAP_Features = 71;
public final static int ARAP_Zone_Access = 72;
public final static int ARAP_Security = 73;
public final static int ARAP_Security_Data = 74;
public final static int Password_Retry = 75;
public final static int Prompt = 76;
public final static int Connect_Info = 77;
public final static int Configuration_Token = 78;
public final static int EAP_Message = 79;
public final static int Message_Authenticator = 80;
public final static int Tunnel_Private_Group_ID = 81;
public final static int Tunnel_Assignment_ID = 82;
public final static int Tunnel_Preference = 83;
public final static int ARAP_Challenge_Response = 84;
public final static int Acct_Interim_Interval = 85;
public final static int Acct_Tunnel_Packets_Lost = 86;
public final static int NAS_Port_Id = 87;
public final static int Framed_Pool = 88;
public final static int Chargeable_User_Identity = 89;
public final static int Tunnel_Client_Auth_ID = 90;
public final static int Tunnel_Server_Auth_ID = 91;
public final static int Unassigned_92 = 92;
public final static int Unassigned_93 = 93;
public final static int Originating_Line_Info = 94;
public final static int NAS_IPv6_Address = 95;
public final static int Framed_Interface_Id = 96;
public final static int Framed_IPv6_Prefix = 97;
public final static int Login_IPv6_Host = 98;
public final static int Framed_IPv6_Route = 99;
public final static int Framed_IPv6_Pool = 100;
/**
 * Numbers 102 to 205 get no constant in this first run; the next value jumps straight to 206.
 */
public final static int Error_Cause = 101;
/**
 * Digest_Response equals Menu_Item (206), and Digest_Attributes equals PW_Warntime (207), from the
 * second run. Java rejects two case labels with the same value in one switch, so a switch over
 * these numbers can name only one of each pair. Any code that maps a number back to a name finds
 * two candidates.
 */
public final static int Digest_Response = 206;
public final static int Digest_Attributes = 207;

/**
 * The second run counts down from 255. Values of 128 and up turn negative when narrowed to a Java
 * byte: (byte) Xmit_Rate is -1 and (byte) Maximum_Channels (235) is -21. A byte value therefore
 * needs & 0xFF before it compares equal to these constants; for example, (byte) 255 & 0xFF gives
 * 255 again.
 */
public final static int Xmit_Rate = 255;
public final static int MPP_Idle_Percent = 254;
public final static int PPP_Address = 253;
public final static int Host_Info = 252;
public final static int Transit_Number = 251;
public final static int Call_By_Call = 250;
public final static int Billing_Number = 249;
/**
 * Billing_Number and Billing share the value 249, so either name yields the same number, and the
 * two can't appear as separate case labels in one switch.
 */
public final static int Billing = 249;
public final static int Force_56 = 248;
public final static int Data_Svc = 247;
public final static int Callback = 246;
public final static int Preempt_Limit = 245;
public final static int Idle_Limit = 244;
public final static int Call_Filter = 243;
public final static int Data_Filter = 242;
public final static int Remove_Seconds = 241;
public final static int Add_Seconds = 240;
public final static int History_Weigh_Type = 239;
public final static int Seconds_of_History = 238;
public final static int Dec_Channel_Count = 237;
public final static int Inc_Channel_Count = 236;
public final static int Maximum_Channels = 235;
public final static int Target_Util = 234;
public final static int Link_Compression = 233;
public final static int Send_Passwd = 232;
public final static int Send_Auth = 231;
public final static int Bridge = 230;
public final static int Route_IPX = 229;
public final static int Route_IP = 228;
public final static int Dial_Number = 227;
public final static int PRI_Number_Type = 226;
public final static int Metric = 225;
public final static int IPX_Alias = 224;
public final static int Netware_Timeout = 223;
public final static int Handle_IPX = 222;
public final static int FR_Direct_DLCI = 221;
public final static int FR_Direct_Profile = 220;
public final static int FR_Direct = 219;
public final static int Assign_IP_Pool = 218;
public final static int IP_Pool_Definition = 217;
public final static int IPX_Peer_Mode = 216;
public final static int Receive_Secret = 215;
public final static int Send_Secret = 214;
public final static int Third_Prompt = 213;
public final static int PPP_Async_Map = 212;
public final static int PPP_VJ_1172 = 211;
public final static int PPP_VJ_Slot_Comp = 210;
public final static int IP_Direct = 209;
public final static int PW_Lifetime = 208;
public final static int PW_Warntime = 207;
public final static int Menu_Item = 206;
public final static int Menu_Selector = 205;
public final static int Token_Expiry = 204;
public final static int Authen_Alias = 203;
public final static int Number_Sessions = 202;
public final static int Require_Auth = 201;
/**
 * No constant takes 200; the run steps from 201 straight to 199.
 */
public final static int Token_Idle = 199;
public final static int PreSession_Time = 198;
public final static int Data_Rate = 197;
public final static int Connect_Progress = 196;
public final static int Disconnect_Cause = 195;
public final static int Maximum_Time = 194;
public final static int Pre_Output_Packets = 193;
public final static int Pre_Input_Packets = 192;
public final static int Pre_Output_Octets = 191;
public final static int Pre_Input_Octets = 190;
public final static int First_Dest = 189;
public final static int Num_In_Multilink = 188;
public final static int Multilink_ID = 187;
public final static int Home_Agent_UDP_Port = 186;
public final static int Home_Network_Name = 185;
public final static int Home_Agent_Password = 184;
public final static int Home_Agent_IP_Addr = 183;
public final static int IPX_Node_Addr = 182;
public final static int Ara_PW = 181;
public final static int FR_Profile_Name = 180;
public final static int FR_DLCI = 179;
public final static int Group = 178;
public final static int Call_Type = 177;
public final static int Backup = 176;
public final static int FT1_Caller = 175;
public final static int IPX_Route = 174;
public final static int Minimum_Channels = 173;
public final static int Base_Channel_Count = 172;
public final static int DBA_Monitor = 171;
public final static int TS_Idle_Mode = 170;
public final static int TS_Idle_Limit = 169;
public final static int Bridge_Address = 168;
public final static int FR_T392 = 167;
public final static int FR_T391 = 166;
public final static int FR_DTE_N393 = 165;
public final static int FR_DCE_N393 = 164;
public final static int FR_DTE_N392 = 163;
public final static int FR_DCE_N392 = 162;
public final static int FR_N391 = 161;
public final static int FR_Link_Mgt = 160;
public final static int FR_Type = 159;
public final static int FR_Nailed_Grp = 158;
public final static int FR_LinkUp = 157;
public final static int FR_Circuit_Name = 156;
public final static int Multicast_Client = 155;
public final static int Remote_Addr = 154;
public final static int IF_Netmask = 153;
public final static int Multicast_Rate_Limit = 152;
public final static int Session_Svr_Key = 151;
public final static int Event_Type = 150;
public final static int Expect_Callback = 149;
public final static int DHCP_Pool_Number = 148;
public final static int DHCP_Reply = 147;
public final static int Assign_IP_Global_Pool = 146;
public final static int Assign_IP_Server = 145;
public final static int Assign_IP_Client = 144;
public final static int User_Acct_Time = 143;
public final static int User_Acct_Base = 142;
public final static int User_Acct_Key = 141;
public final static int User_Acct_Port = 140;
public final static int User_Acct_Host = 139;
public final static int User_Acct_Type = 138;
public final static int Client_Assign_DNS = 137;
public final static int Secondary_DNS_Server = 136;
public final static int Primary_DNS_Server = 135;
public final static int DHCP_Maximum_Leases = 134;
public final static int BACP_Enable = 133;
/**
 * No constant takes 132; the run steps from 133 straight to 131.
 */
public final static int Dialout_Allowed = 131;
public final static int Secondary_Home_Agent = 130;
public final static int Primary_Home_Agent = 129;
public final static int Shared_Profile_Enable = 128;
public final static int Tunneling_Protocol = 127;
public final static int Router_Preference = 126;
public final static int Maximum_Call_Duration = 125;
public final static int Call_Block_Duration = 124;
public final static int Call_Attempt_Limit = 123;
public final static int Modem_ShelfNo = 122;
public final static int Modem_SlotNo = 121;
public final static int Modem_PortNo = 120;
public final static int FCP_Parameter = 119;
public final static int Route_Appletalk = 118;
public final static int Appletalk_Peer_Mode = 117;
public final static int Appletalk_Route = 116;
public final static int CBCP_Trunk_Group = 115;
public final static int CBCP_Delay = 114;
public final static int CBCP_Mode = 113;
public final static int CBCP_Enable = 112;
public final static int Multicast_GLeave_Delay = 111;
public final static int Remote_FW = 110;
public final static int My_Name_Alias = 109;
/**
 * 108 is the lowest value of the second run, so 102 to 107 have no constant at all. Apart from 206
 * and 207, the two runs cover disjoint ranges.
 */
public final static int My_Endpoint_Disc_Alias = 108;
}
