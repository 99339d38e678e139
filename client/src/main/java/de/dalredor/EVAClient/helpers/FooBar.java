/*
 * Builds two fixed byte arrays, 443 and 64 bytes long, where every element is computed from an int
 * constant by an unsigned right shift followed by a narrowing cast to byte. The two static methods
 * share no state and read nothing from each other, so they can be called in any order, repeatedly
 * or on their own. Each call allocates a new array and fills it from index 0 upward to its last
 * index, using one local int that is overwritten before every element. Nothing is taken as input,
 * so the output is fixed entirely by the literals in the code.
 */
package de.dalredor.EVAClient.helpers;

/**
 * Has no fields and no instance members are used, so the class serves only as a holder for its two
 * static builders and nothing needs to be constructed. Concurrent calls each work on their own
 * locals and their own newly allocated array, so one call cannot see another's partial results.
 */
public class FooBar {

    // Each byte is taken from a shifted int constant instead of a literal array.
    public static byte[] fooBar1() {
        // The length 443 has to equal the highest index written plus one; the statements below
        // write indexes 0 through 442 in order, one statement per slot. If a statement were
        // removed, its slot would keep Java's default of 0 without any error, while an index past
        // 442 would throw ArrayIndexOutOfBoundsException at run time rather than failing to
        // compile.
        byte[] data = new byte[443];
        // One scratch int is reused for every element: each assignment is read by the very next
        // statement and then overwritten. If a data line were moved away from the assignment just
        // above it, that line would read a different element's constant and silently store a
        // different byte.
        int value;

        value = 433319002;
        // value >>> s moves bits s to s+7 of the constant into the lowest eight positions, and the
        // (byte) cast then drops everything above bit 7. Here s is 1, so only bits 1 through 8
        // decide the byte, and bit 0 and bits 9 to 31 have no effect. The eight kept bits are read
        // as a signed byte, in the range -128 to 127.
        data[0] = (byte) (value >>> 1);

        value = 1231815920;
        // Only eight bits survive the cast, so many different constants give the same byte. For a
        // shift of 19, changing any of bits 0 to 18 or bits 27 to 31 leaves the element as it is;
        // only bits 19 to 26 count.
        data[1] = (byte) (value >>> 19);

        value = 233200136;
        data[2] = (byte) (value >>> 9);

        value = -1025133205;
        // Negative constants such as this one have bit 31 set, yet using >>> or >> gives the same
        // result. The kept bits run from s to s+7, and because no shift here goes above 24 the
        // highest kept bit is at most 31, so the zero or sign fill that enters from the left never
        // reaches the low eight bits.
        data[3] = (byte) (value >>> 13);

        value = -330602631;
        // For illustration, with value -1 (all 32 bits set) and a shift of 24, value >>> 24 is 255
        // and value >> 24 is -1; both have 0xFF as their low byte, so the cast gives -1 either
        // way. At a shift of 25 the two operators give 127 and -1, which no longer agree, so
        // raising any shift above 24 makes the choice of operator matter.
        data[4] = (byte) (value >>> 14);

        value = 1801487837;
        // Whether the stored byte is negative depends only on bit s+7 of the constant (bit 16
        // here), not on the constant's own sign. A positive constant can still produce a negative
        // byte, and a negative constant can produce a non-negative one, so code that wants these
        // elements as 0 to 255 has to mask them with 0xFF.
        data[5] = (byte) (value >>> 9);

        value = -1442173964;
        data[6] = (byte) (value >>> 11);

        value = 1629268656;
        data[7] = (byte) (value >>> 18);

        value = -383103473;
        data[8] = (byte) (value >>> 11);

        value = -1680967524;
        data[9] = (byte) (value >>> 1);

        value = 1001136138;
        data[10] = (byte) (value >>> 8);

        value = -1504735467;
        data[11] = (byte) (value >>> 16);

        value = -1289098744;
        data[12] = (byte) (value >>> 5);

        value = 291993106;
        data[13] = (byte) (value >>> 22);

        value = 662210753;
        data[14] = (byte) (value >>> 23);

        value = 634300140;
        data[15] = (byte) (value >>> 9);

        value = -724192298;
        data[16] = (byte) (value >>> 22);

        value = -1723838176;
        // To change one element, only bits s to s+7 of its constant need to change. For a shift of
        // 2, storing 0x41 (65) means clearing bits 2 to 9 and ORing in 65 << 2, which is 260; the
        // constant 260 alone also works, since 260 >>> 2 is 65 and every other bit is ignored.
        data[17] = (byte) (value >>> 2);

        value = -96462875;
        data[18] = (byte) (value >>> 17);

        value = 705512442;
        data[19] = (byte) (value >>> 10);

        value = -148296129;
        data[20] = (byte) (value >>> 15);

        value = -828224911;
        data[21] = (byte) (value >>> 11);

        value = 1802066199;
        data[22] = (byte) (value >>> 10);

        value = 1988278262;
        data[23] = (byte) (value >>> 17);

        value = -1792804709;
        data[24] = (byte) (value >>> 22);

        value = 581322805;
        data[25] = (byte) (value >>> 23);

        // With a shift of 24 the element is simply the most significant byte of the constant. For
        // example, 0x12345678 >>> 24 is 0x12, and the cast gives 18; none of bits 0 to 23 play any
        // part.
        value = 550789448;
        data[26] = (byte) (value >>> 24);

        value = -116824307;
        data[27] = (byte) (value >>> 13);

        value = -1400130694;
        data[28] = (byte) (value >>> 17);

        value = 1152185406;
        data[29] = (byte) (value >>> 15);

        value = 1148976310;
        data[30] = (byte) (value >>> 2);

        value = -1867071903;
        data[31] = (byte) (value >>> 18);

        value = -920770981;
        data[32] = (byte) (value >>> 1);

        value = -1391225193;
        data[33] = (byte) (value >>> 7);

        value = 861035295;
        data[34] = (byte) (value >>> 9);

        value = -1135072635;
        data[35] = (byte) (value >>> 10);

        value = 2103620566;
        data[36] = (byte) (value >>> 16);

        value = 352531455;
        data[37] = (byte) (value >>> 12);

        value = 344323792;
        data[38] = (byte) (value >>> 17);

        value = 1801730563;
        data[39] = (byte) (value >>> 19);

        value = 495652051;
        data[40] = (byte) (value >>> 18);

        value = -420585624;
        data[41] = (byte) (value >>> 20);

        value = 758897309;
        data[42] = (byte) (value >>> 1);

        value = -1116317738;
        data[43] = (byte) (value >>> 23);

        value = 766560849;
        data[44] = (byte) (value >>> 15);

        value = -225979016;
        data[45] = (byte) (value >>> 17);

        value = 76307085;
        data[46] = (byte) (value >>> 14);

        value = -1188399632;
        data[47] = (byte) (value >>> 23);

        value = -1876081088;
        data[48] = (byte) (value >>> 15);

        value = -732546421;
        data[49] = (byte) (value >>> 14);

        value = -424224227;
        data[50] = (byte) (value >>> 20);

        value = 976867253;
        data[51] = (byte) (value >>> 23);

        value = -1540078009;
        data[52] = (byte) (value >>> 4);

        value = 895080367;
        data[53] = (byte) (value >>> 23);

        value = -465460137;
        data[54] = (byte) (value >>> 4);

        value = -338974658;
        data[55] = (byte) (value >>> 5);

        value = 309987999;
        data[56] = (byte) (value >>> 11);

        value = -1702351578;
        data[57] = (byte) (value >>> 13);

        value = 1437978718;
        data[58] = (byte) (value >>> 6);

        value = 1225222680;
        data[59] = (byte) (value >>> 18);

        value = 1202786261;
        data[60] = (byte) (value >>> 10);

        value = -143801112;
        data[61] = (byte) (value >>> 16);

        value = -1567774966;
        data[62] = (byte) (value >>> 17);

        value = 1607817986;
        // The bits are picked out by arithmetic on the int value, not by reading memory, so the
        // stored bytes come out the same on every JVM whatever the machine's byte order. For a
        // shift of 6 the element equals (u / 64) mod 256 read as a signed byte, where u is the
        // constant taken as an unsigned 32-bit number.
        data[63] = (byte) (value >>> 6);

        value = 1307777548;
        data[64] = (byte) (value >>> 11);

        value = 837448990;
        data[65] = (byte) (value >>> 18);

        value = -382132921;
        data[66] = (byte) (value >>> 21);

        value = -2116544334;
        data[67] = (byte) (value >>> 7);

        value = -2107365607;
        data[68] = (byte) (value >>> 7);

        value = -1650003288;
        data[69] = (byte) (value >>> 18);

        value = 758246820;
        data[70] = (byte) (value >>> 16);

        value = -576028911;
        data[71] = (byte) (value >>> 18);

        value = 1283876421;
        data[72] = (byte) (value >>> 4);

        value = 304599960;
        data[73] = (byte) (value >>> 22);

        value = -1456709627;
        data[74] = (byte) (value >>> 21);

        value = 1329666682;
        data[75] = (byte) (value >>> 16);

        value = -1601044241;
        data[76] = (byte) (value >>> 23);

        value = 1939906997;
        data[77] = (byte) (value >>> 15);

        value = -1166006238;
        data[78] = (byte) (value >>> 5);

        value = -1860301825;
        data[79] = (byte) (value >>> 18);

        value = -110698297;
        data[80] = (byte) (value >>> 18);

        value = 577608953;
        data[81] = (byte) (value >>> 16);

        value = -2118778566;
        data[82] = (byte) (value >>> 2);

        value = -1702457564;
        data[83] = (byte) (value >>> 5);

        value = -526536044;
        data[84] = (byte) (value >>> 7);

        value = -1510101997;
        data[85] = (byte) (value >>> 7);

        value = -1591961200;
        data[86] = (byte) (value >>> 23);

        value = 409015650;
        data[87] = (byte) (value >>> 23);

        value = 1645282959;
        data[88] = (byte) (value >>> 10);

        value = -817298202;
        data[89] = (byte) (value >>> 10);

        value = 1507492597;
        data[90] = (byte) (value >>> 9);

        value = -1447780187;
        data[91] = (byte) (value >>> 7);

        value = -518023546;
        data[92] = (byte) (value >>> 18);

        // Constants close to zero work like any others: with a shift of 3 only bits 3 to 10 are
        // kept. For a small negative number those bits come from its two's-complement low part,
        // not from the long run of set high bits, which the shift and cast discard.
        value = -8029688;
        data[93] = (byte) (value >>> 3);

        value = -133086916;
        data[94] = (byte) (value >>> 8);

        value = 1161900495;
        data[95] = (byte) (value >>> 16);

        value = 551730266;
        data[96] = (byte) (value >>> 23);

        value = 1104151588;
        data[97] = (byte) (value >>> 4);

        value = 1347909056;
        data[98] = (byte) (value >>> 22);

        value = -453239437;
        data[99] = (byte) (value >>> 6);

        value = -1343806335;
        data[100] = (byte) (value >>> 13);

        value = -88008935;
        data[101] = (byte) (value >>> 19);

        value = 1419393970;
        data[102] = (byte) (value >>> 22);

        value = 2069497626;
        data[103] = (byte) (value >>> 14);

        value = 1465567365;
        data[104] = (byte) (value >>> 24);

        value = 41792696;
        data[105] = (byte) (value >>> 7);

        value = 42517141;
        data[106] = (byte) (value >>> 6);

        value = 314642498;
        data[107] = (byte) (value >>> 10);

        value = 857058690;
        data[108] = (byte) (value >>> 14);

        value = 815866889;
        data[109] = (byte) (value >>> 24);

        value = -822906944;
        data[110] = (byte) (value >>> 21);

        value = -1976346023;
        data[111] = (byte) (value >>> 19);

        value = -206929236;
        data[112] = (byte) (value >>> 15);

        value = -1995790041;
        data[113] = (byte) (value >>> 18);

        value = 1974288352;
        data[114] = (byte) (value >>> 13);

        value = -291305210;
        data[115] = (byte) (value >>> 5);

        value = -1746595897;
        data[116] = (byte) (value >>> 23);

        value = -1050595617;
        data[117] = (byte) (value >>> 18);

        value = 769821043;
        data[118] = (byte) (value >>> 9);

        value = -949387295;
        data[119] = (byte) (value >>> 13);

        value = 992342957;
        data[120] = (byte) (value >>> 19);

        value = -1900109642;
        data[121] = (byte) (value >>> 7);

        value = 549582669;
        data[122] = (byte) (value >>> 23);

        value = 728247030;
        data[123] = (byte) (value >>> 13);

        value = -1172262196;
        data[124] = (byte) (value >>> 15);

        value = -1808463512;
        data[125] = (byte) (value >>> 2);

        value = -898424681;
        data[126] = (byte) (value >>> 7);

        value = 362842951;
        data[127] = (byte) (value >>> 15);

        value = 395335077;
        data[128] = (byte) (value >>> 14);

        value = 273664457;
        data[129] = (byte) (value >>> 22);

        value = 1422985163;
        // The explicit (byte) cast is required because value >>> 10 is an int, and Java will not
        // assign a non-constant int to a byte without it. The parentheses around the shift matter
        // as well: (byte) value >>> 10 would narrow first, widen back to int with sign extension
        // and only then shift, which gives a different number that would need another cast.
        data[130] = (byte) (value >>> 10);

        value = 902911559;
        data[131] = (byte) (value >>> 14);

        value = -394094770;
        data[132] = (byte) (value >>> 17);

        value = 1092233872;
        data[133] = (byte) (value >>> 24);

        value = -1173564390;
        data[134] = (byte) (value >>> 4);

        value = -1797832353;
        data[135] = (byte) (value >>> 8);

        value = 954115057;
        data[136] = (byte) (value >>> 14);

        value = -778690425;
        data[137] = (byte) (value >>> 7);

        value = -2096036474;
        data[138] = (byte) (value >>> 10);

        value = 1210753644;
        data[139] = (byte) (value >>> 21);

        value = 483403015;
        data[140] = (byte) (value >>> 2);

        value = 144979381;
        data[141] = (byte) (value >>> 12);

        value = -1556903512;
        data[142] = (byte) (value >>> 20);

        value = 478301759;
        data[143] = (byte) (value >>> 8);

        value = 272460590;
        data[144] = (byte) (value >>> 15);

        value = -217395116;
        data[145] = (byte) (value >>> 19);

        value = 1733528091;
        data[146] = (byte) (value >>> 3);

        value = -983154916;
        data[147] = (byte) (value >>> 13);

        value = 215299711;
        data[148] = (byte) (value >>> 7);

        value = 1523700563;
        data[149] = (byte) (value >>> 24);

        value = 1145383279;
        data[150] = (byte) (value >>> 20);

        value = 143800636;
        data[151] = (byte) (value >>> 17);

        value = 205822264;
        data[152] = (byte) (value >>> 22);

        value = -1589958188;
        data[153] = (byte) (value >>> 18);

        value = -1103277145;
        data[154] = (byte) (value >>> 10);

        value = -1951315797;
        data[155] = (byte) (value >>> 5);

        value = 295284711;
        data[156] = (byte) (value >>> 11);

        value = -1878846961;
        data[157] = (byte) (value >>> 3);

        value = 551949019;
        data[158] = (byte) (value >>> 23);

        value = 199156234;
        data[159] = (byte) (value >>> 3);

        value = -2078044050;
        data[160] = (byte) (value >>> 6);

        value = -1567466258;
        data[161] = (byte) (value >>> 14);

        value = 977221287;
        data[162] = (byte) (value >>> 19);

        // Each constant belongs to the shift on the statement after it. Swapping the shift amounts
        // of two entries changes both of their elements even though no constant changes, so a
        // constant and its shift have to be edited together.
        value = 1013749934;
        data[163] = (byte) (value >>> 6);

        value = -134505791;
        data[164] = (byte) (value >>> 11);

        value = 1120508879;
        data[165] = (byte) (value >>> 7);

        value = -391968230;
        data[166] = (byte) (value >>> 3);

        value = -308472545;
        data[167] = (byte) (value >>> 14);

        value = -1514038741;
        data[168] = (byte) (value >>> 6);

        value = -762670651;
        data[169] = (byte) (value >>> 22);

        value = -662959240;
        data[170] = (byte) (value >>> 3);

        value = 1684836922;
        data[171] = (byte) (value >>> 17);

        value = -204011351;
        data[172] = (byte) (value >>> 5);

        value = -2070237193;
        data[173] = (byte) (value >>> 20);

        value = -1960373735;
        data[174] = (byte) (value >>> 12);

        value = -2090609792;
        data[175] = (byte) (value >>> 3);

        value = -985589521;
        data[176] = (byte) (value >>> 1);

        value = -1558686784;
        data[177] = (byte) (value >>> 11);

        value = 106140263;
        data[178] = (byte) (value >>> 14);

        value = -745689307;
        data[179] = (byte) (value >>> 22);

        value = 320022172;
        data[180] = (byte) (value >>> 4);

        value = 554214061;
        data[181] = (byte) (value >>> 9);

        value = 1436350660;
        data[182] = (byte) (value >>> 14);

        value = 1087443633;
        data[183] = (byte) (value >>> 10);

        value = 1758966337;
        data[184] = (byte) (value >>> 3);

        value = 789678178;
        data[185] = (byte) (value >>> 5);

        value = -1581976766;
        data[186] = (byte) (value >>> 9);

        value = -1671919646;
        data[187] = (byte) (value >>> 14);

        value = -1003891432;
        data[188] = (byte) (value >>> 20);

        value = 779649718;
        data[189] = (byte) (value >>> 16);

        value = 740027081;
        data[190] = (byte) (value >>> 15);

        value = 554165336;
        data[191] = (byte) (value >>> 4);

        value = 2079965905;
        data[192] = (byte) (value >>> 1);

        value = -1374827278;
        data[193] = (byte) (value >>> 14);

        value = -1573768044;
        data[194] = (byte) (value >>> 8);

        value = 1904531368;
        data[195] = (byte) (value >>> 9);

        value = -1900730855;
        // The elements are written as straight-line code with no loop, so the method's bytecode
        // grows by roughly a dozen bytes per element. The JVM limits a single method to 64 KB of
        // bytecode, so adding several thousand more entries to one method would stop it from
        // compiling.
        data[196] = (byte) (value >>> 12);

        value = -2129772079;
        data[197] = (byte) (value >>> 2);

        value = -714435148;
        data[198] = (byte) (value >>> 9);

        value = -627477094;
        data[199] = (byte) (value >>> 17);

        value = 1826112818;
        data[200] = (byte) (value >>> 8);

        value = -1462271229;
        data[201] = (byte) (value >>> 4);

        value = -531916404;
        data[202] = (byte) (value >>> 16);

        value = -1031951637;
        data[203] = (byte) (value >>> 7);

        value = 1447173820;
        data[204] = (byte) (value >>> 6);

        value = -783152111;
        data[205] = (byte) (value >>> 22);

        value = 705287251;
        data[206] = (byte) (value >>> 19);

        value = -1725822036;
        data[207] = (byte) (value >>> 11);

        value = -468300535;
        data[208] = (byte) (value >>> 20);

        value = 17200299;
        data[209] = (byte) (value >>> 18);

        value = 2045857141;
        data[210] = (byte) (value >>> 5);

        value = -1786870432;
        data[211] = (byte) (value >>> 9);

        value = -869818753;
        data[212] = (byte) (value >>> 15);

        value = 548187183;
        data[213] = (byte) (value >>> 13);

        value = -1643222862;
        data[214] = (byte) (value >>> 9);

        value = 896961922;
        data[215] = (byte) (value >>> 24);

        value = 698014358;
        data[216] = (byte) (value >>> 18);

        value = 1597514367;
        data[217] = (byte) (value >>> 7);

        value = -1654319970;
        data[218] = (byte) (value >>> 4);

        value = -320120067;
        data[219] = (byte) (value >>> 8);

        value = 1670449566;
        data[220] = (byte) (value >>> 20);

        value = 927825715;
        data[221] = (byte) (value >>> 24);

        value = -1867589089;
        data[222] = (byte) (value >>> 22);

        value = -1685801790;
        data[223] = (byte) (value >>> 2);

        value = 830510518;
        data[224] = (byte) (value >>> 6);

        value = 1178495765;
        data[225] = (byte) (value >>> 20);

        value = -728191534;
        data[226] = (byte) (value >>> 9);

        value = 1963821814;
        data[227] = (byte) (value >>> 20);

        value = 2109780118;
        data[228] = (byte) (value >>> 18);

        value = 1127873443;
        data[229] = (byte) (value >>> 24);

        // With no loop counter, the index written is exactly the literal in brackets. A mistyped
        // index would leave one slot at 0 and overwrite another, and neither the compiler nor the
        // running code would report it.
        value = 1064910119;
        data[230] = (byte) (value >>> 16);

        value = -1456222703;
        data[231] = (byte) (value >>> 18);

        value = 654451590;
        data[232] = (byte) (value >>> 21);

        value = -321324784;
        data[233] = (byte) (value >>> 18);

        value = 269828324;
        data[234] = (byte) (value >>> 1);

        value = 392860608;
        data[235] = (byte) (value >>> 13);

        value = 1657029364;
        data[236] = (byte) (value >>> 4);

        value = -2094676253;
        data[237] = (byte) (value >>> 4);

        value = -1493902490;
        data[238] = (byte) (value >>> 3);

        value = 1030082483;
        data[239] = (byte) (value >>> 23);

        value = 1528635619;
        data[240] = (byte) (value >>> 10);

        value = -1582018218;
        data[241] = (byte) (value >>> 8);

        value = 115635636;
        data[242] = (byte) (value >>> 8);

        value = 59157232;
        data[243] = (byte) (value >>> 5);

        value = -221745082;
        data[244] = (byte) (value >>> 8);

        value = -361852136;
        data[245] = (byte) (value >>> 21);

        value = -1752273286;
        data[246] = (byte) (value >>> 20);

        value = 733663982;
        data[247] = (byte) (value >>> 11);

        value = 11195625;
        data[248] = (byte) (value >>> 20);

        value = 589844620;
        data[249] = (byte) (value >>> 8);

        value = -1247681773;
        data[250] = (byte) (value >>> 3);

        value = -1306146085;
        data[251] = (byte) (value >>> 19);

        value = 352403641;
        data[252] = (byte) (value >>> 10);

        value = 1435788136;
        data[253] = (byte) (value >>> 12);

        value = 1003834399;
        data[254] = (byte) (value >>> 14);

        value = -527771241;
        data[255] = (byte) (value >>> 6);

        value = 959046070;
        data[256] = (byte) (value >>> 13);

        value = 1484867903;
        data[257] = (byte) (value >>> 2);

        value = 170154530;
        data[258] = (byte) (value >>> 6);

        value = -676574122;
        data[259] = (byte) (value >>> 8);

        value = 752718200;
        data[260] = (byte) (value >>> 14);

        value = -346421559;
        data[261] = (byte) (value >>> 1);

        value = -1337086957;
        data[262] = (byte) (value >>> 7);

        // No element depends on an earlier one: each byte comes from its own constant and shift
        // alone. Entries can therefore be checked or changed one at a time without recomputing
        // their neighbours.
        value = 876768194;
        data[263] = (byte) (value >>> 16);

        value = -856597849;
        data[264] = (byte) (value >>> 11);

        value = 1557363868;
        data[265] = (byte) (value >>> 14);

        value = 293152278;
        data[266] = (byte) (value >>> 22);

        value = -367506345;
        data[267] = (byte) (value >>> 5);

        value = -2082939518;
        data[268] = (byte) (value >>> 9);

        value = -1809588533;
        data[269] = (byte) (value >>> 20);

        value = -529913053;
        data[270] = (byte) (value >>> 11);

        value = -1364185530;
        data[271] = (byte) (value >>> 17);

        value = 161907085;
        data[272] = (byte) (value >>> 2);

        value = -1679092736;
        data[273] = (byte) (value >>> 22);

        value = -135026172;
        data[274] = (byte) (value >>> 7);

        value = 1343785270;
        data[275] = (byte) (value >>> 2);

        value = 906502675;
        data[276] = (byte) (value >>> 24);

        value = 1007141544;
        data[277] = (byte) (value >>> 23);

        value = 918129499;
        data[278] = (byte) (value >>> 23);

        value = 365673525;
        data[279] = (byte) (value >>> 11);

        value = 910538409;
        data[280] = (byte) (value >>> 7);

        value = 1345893480;
        data[281] = (byte) (value >>> 16);

        value = 1611815770;
        data[282] = (byte) (value >>> 6);

        value = -87409476;
        data[283] = (byte) (value >>> 7);

        value = 944772009;
        data[284] = (byte) (value >>> 6);

        value = 1631185044;
        data[285] = (byte) (value >>> 10);

        value = 1775447048;
        data[286] = (byte) (value >>> 14);

        value = -1871734233;
        data[287] = (byte) (value >>> 22);

        value = 479546036;
        data[288] = (byte) (value >>> 14);

        value = -1547196104;
        data[289] = (byte) (value >>> 7);

        value = -364391613;
        data[290] = (byte) (value >>> 16);

        value = -218961525;
        data[291] = (byte) (value >>> 5);

        value = 1617084416;
        data[292] = (byte) (value >>> 17);

        value = -2055806701;
        data[293] = (byte) (value >>> 21);

        value = -1714967111;
        data[294] = (byte) (value >>> 22);

        value = -732882585;
        data[295] = (byte) (value >>> 2);

        value = -950880554;
        // With a shift of 20 the kept bits are 20 to 27, so the top four bits of the constant,
        // including the sign bit, are ignored. Two constants that differ only in those four bits,
        // one positive and one negative, store the same byte.
        data[296] = (byte) (value >>> 20);

        value = -1515915497;
        data[297] = (byte) (value >>> 18);

        value = 1900915629;
        data[298] = (byte) (value >>> 16);

        value = 1188608722;
        data[299] = (byte) (value >>> 21);

        value = 2063957013;
        data[300] = (byte) (value >>> 13);

        value = 1733646571;
        data[301] = (byte) (value >>> 8);

        value = -361048519;
        data[302] = (byte) (value >>> 11);

        value = 1284977827;
        data[303] = (byte) (value >>> 24);

        value = 309475053;
        data[304] = (byte) (value >>> 4);

        value = -1114043159;
        data[305] = (byte) (value >>> 10);

        value = -997630522;
        data[306] = (byte) (value >>> 11);

        value = -834506296;
        data[307] = (byte) (value >>> 16);

        value = -769376731;
        data[308] = (byte) (value >>> 22);

        value = -1509673952;
        data[309] = (byte) (value >>> 21);

        value = -1154150251;
        data[310] = (byte) (value >>> 10);

        value = 615843480;
        data[311] = (byte) (value >>> 17);

        value = -1968518889;
        data[312] = (byte) (value >>> 21);

        value = 920359634;
        data[313] = (byte) (value >>> 24);

        value = -86419143;
        data[314] = (byte) (value >>> 14);

        value = 9838049;
        data[315] = (byte) (value >>> 12);

        value = 1847757742;
        data[316] = (byte) (value >>> 24);

        value = 1339150327;
        data[317] = (byte) (value >>> 11);

        value = 1716692251;
        data[318] = (byte) (value >>> 14);

        value = -1599671454;
        data[319] = (byte) (value >>> 20);

        value = 778479662;
        data[320] = (byte) (value >>> 9);

        value = -759922103;
        data[321] = (byte) (value >>> 3);

        value = 1229857525;
        data[322] = (byte) (value >>> 21);

        value = 1136014162;
        data[323] = (byte) (value >>> 4);

        value = 696927085;
        data[324] = (byte) (value >>> 18);

        value = -1328115466;
        data[325] = (byte) (value >>> 12);

        value = 175233368;
        data[326] = (byte) (value >>> 21);

        value = 1966468056;
        data[327] = (byte) (value >>> 10);

        value = -873948974;
        data[328] = (byte) (value >>> 6);

        value = -1903195710;
        data[329] = (byte) (value >>> 21);

        // Equal elements need not come from equal constants, and the same constant with two
        // different shifts gives two unrelated bytes. Comparing constants therefore says little
        // about the output; to confirm the result, compare the returned arrays themselves.
        value = 237203142;
        data[330] = (byte) (value >>> 5);

        value = 831965584;
        data[331] = (byte) (value >>> 23);

        value = -1818464931;
        data[332] = (byte) (value >>> 22);

        value = -1238386078;
        data[333] = (byte) (value >>> 7);

        value = -882327528;
        data[334] = (byte) (value >>> 19);

        value = -331300852;
        data[335] = (byte) (value >>> 21);

        value = 1062394143;
        data[336] = (byte) (value >>> 9);

        value = -558811055;
        data[337] = (byte) (value >>> 22);

        value = 2031347513;
        data[338] = (byte) (value >>> 18);

        value = -1125273007;
        data[339] = (byte) (value >>> 7);

        value = -700414275;
        data[340] = (byte) (value >>> 9);

        value = 381509183;
        data[341] = (byte) (value >>> 6);

        value = -355137112;
        data[342] = (byte) (value >>> 5);

        value = -2104071762;
        data[343] = (byte) (value >>> 3);

        value = -1360353615;
        data[344] = (byte) (value >>> 5);

        value = -233811443;
        data[345] = (byte) (value >>> 14);

        value = -2074571301;
        data[346] = (byte) (value >>> 9);

        value = -350368120;
        data[347] = (byte) (value >>> 19);

        value = 1940022793;
        data[348] = (byte) (value >>> 9);

        value = 1884682962;
        data[349] = (byte) (value >>> 24);

        value = -1047158121;
        data[350] = (byte) (value >>> 15);

        value = 432306249;
        data[351] = (byte) (value >>> 23);

        value = -1225577626;
        data[352] = (byte) (value >>> 23);

        value = -431109415;
        data[353] = (byte) (value >>> 6);

        value = 723116792;
        data[354] = (byte) (value >>> 23);

        value = -758851796;
        data[355] = (byte) (value >>> 4);

        value = 685925119;
        data[356] = (byte) (value >>> 17);

        value = 1441865889;
        data[357] = (byte) (value >>> 22);

        value = -428001744;
        data[358] = (byte) (value >>> 21);

        value = -42326597;
        data[359] = (byte) (value >>> 7);

        value = 322820987;
        data[360] = (byte) (value >>> 3);

        value = 1563861211;
        data[361] = (byte) (value >>> 7);

        value = 819881408;
        data[362] = (byte) (value >>> 23);

        value = 1006907602;
        data[363] = (byte) (value >>> 2);

        // Constants must fit in an int, from -2147483648 to 2147483647, or the code will not
        // compile. A bit pattern with bit 31 set can be written as a negative decimal, as here, or
        // as a hex literal such as 0xFFFFFFFF, which Java accepts as the int -1.
        value = -1496297830;
        data[364] = (byte) (value >>> 21);

        value = 1144032240;
        data[365] = (byte) (value >>> 9);

        value = -2063053824;
        data[366] = (byte) (value >>> 20);

        value = 333049281;
        data[367] = (byte) (value >>> 22);

        value = -1215552275;
        data[368] = (byte) (value >>> 7);

        value = -2078527111;
        data[369] = (byte) (value >>> 8);

        value = 1499273885;
        data[370] = (byte) (value >>> 14);

        value = 689762637;
        data[371] = (byte) (value >>> 23);

        value = 450342682;
        data[372] = (byte) (value >>> 19);

        value = 505905391;
        data[373] = (byte) (value >>> 1);

        value = 1692856597;
        data[374] = (byte) (value >>> 24);

        value = -1174690897;
        data[375] = (byte) (value >>> 11);

        value = -1270411911;
        data[376] = (byte) (value >>> 6);

        value = -1026509994;
        data[377] = (byte) (value >>> 19);

        value = -1867693251;
        data[378] = (byte) (value >>> 17);

        value = -1480046193;
        data[379] = (byte) (value >>> 2);

        value = 463836153;
        data[380] = (byte) (value >>> 23);

        value = -1036555676;
        data[381] = (byte) (value >>> 15);

        value = -131526724;
        data[382] = (byte) (value >>> 15);

        value = -1405426149;
        data[383] = (byte) (value >>> 23);

        value = -1005035108;
        data[384] = (byte) (value >>> 14);

        value = -634622888;
        data[385] = (byte) (value >>> 8);

        value = -609868147;
        data[386] = (byte) (value >>> 12);

        value = -243857510;
        data[387] = (byte) (value >>> 12);

        value = 480896502;
        data[388] = (byte) (value >>> 22);

        // When a constant is small, few of its bits reach the byte: with a shift of 12 only bits
        // 12 and up count, so any constant below 4096 would store 0 in this slot. The exact value
        // of the constant is what matters here, not just its low bits.
        value = 203090;
        data[389] = (byte) (value >>> 12);

        value = 962637697;
        data[390] = (byte) (value >>> 12);

        value = -310581286;
        data[391] = (byte) (value >>> 10);

        value = -763551382;
        data[392] = (byte) (value >>> 2);

        value = -838448731;
        data[393] = (byte) (value >>> 8);

        value = -952917830;
        data[394] = (byte) (value >>> 20);

        value = -1767249994;
        data[395] = (byte) (value >>> 22);

        value = -105629939;
        data[396] = (byte) (value >>> 19);

        value = -1705594539;
        data[397] = (byte) (value >>> 22);

        value = 1444295986;
        data[398] = (byte) (value >>> 12);

        value = 1190992640;
        data[399] = (byte) (value >>> 20);

        value = -210910375;
        data[400] = (byte) (value >>> 16);

        value = 179661728;
        data[401] = (byte) (value >>> 10);

        value = -783469774;
        data[402] = (byte) (value >>> 14);

        value = 1316672252;
        data[403] = (byte) (value >>> 16);

        value = -1978625412;
        data[404] = (byte) (value >>> 19);

        value = 1922224242;
        data[405] = (byte) (value >>> 24);

        value = 125301467;
        data[406] = (byte) (value >>> 20);

        value = -113389341;
        data[407] = (byte) (value >>> 16);

        value = -1442714898;
        data[408] = (byte) (value >>> 11);

        value = 184104943;
        data[409] = (byte) (value >>> 24);

        value = -2051173216;
        data[410] = (byte) (value >>> 21);

        value = 524904546;
        data[411] = (byte) (value >>> 11);

        value = 90718942;
        data[412] = (byte) (value >>> 4);

        value = -505635659;
        data[413] = (byte) (value >>> 2);

        value = 1396190666;
        data[414] = (byte) (value >>> 8);

        value = -732153320;
        data[415] = (byte) (value >>> 20);

        value = -995340786;
        data[416] = (byte) (value >>> 8);

        value = -1984097673;
        data[417] = (byte) (value >>> 10);

        value = 1210663155;
        data[418] = (byte) (value >>> 22);

        value = 333422107;
        data[419] = (byte) (value >>> 22);

        value = 682008978;
        data[420] = (byte) (value >>> 9);

        value = -909880245;
        data[421] = (byte) (value >>> 12);

        value = 1005904011;
        data[422] = (byte) (value >>> 12);

        value = 1091217012;
        data[423] = (byte) (value >>> 9);

        value = 1044552470;
        data[424] = (byte) (value >>> 11);

        value = 1330175837;
        data[425] = (byte) (value >>> 16);

        value = 1211271511;
        data[426] = (byte) (value >>> 22);

        value = -1316683362;
        data[427] = (byte) (value >>> 12);

        value = 794973365;
        data[428] = (byte) (value >>> 6);

        value = -1528492718;
        data[429] = (byte) (value >>> 23);

        // The method does no I/O, reads no fields and takes no arguments, so its result is set
        // entirely by these literals. Two calls return two distinct arrays with equal contents:
        // Arrays.equals reports them as equal, while == does not.
        value = 298501868;
        data[430] = (byte) (value >>> 13);

        value = -805093109;
        data[431] = (byte) (value >>> 8);

        value = -305311326;
        data[432] = (byte) (value >>> 10);

        value = -2111164922;
        data[433] = (byte) (value >>> 19);

        value = -1823195080;
        data[434] = (byte) (value >>> 9);

        value = 576219039;
        data[435] = (byte) (value >>> 19);

        value = 388532771;
        data[436] = (byte) (value >>> 9);

        value = 1860881926;
        data[437] = (byte) (value >>> 11);

        value = -2003373574;
        data[438] = (byte) (value >>> 15);

        value = -1850690509;
        data[439] = (byte) (value >>> 10);

        value = -94692720;
        data[440] = (byte) (value >>> 17);

        value = -780098857;
        data[441] = (byte) (value >>> 4);

        value = 168633765;
        // Index 442 is the last slot a 443-element array allows. Any entry added after it needs
        // the length in the allocation raised first, or the call throws
        // ArrayIndexOutOfBoundsException.
        data[442] = (byte) (value >>> 5);
        // Returns the array filled by this call, so the caller owns it. Writing into it does not
        // change what a later call returns, because every call allocates and fills its own array.
        // The method never returns null.
        return data;
    }

    /**
     * Uses the same shift-and-cast construction as the first method to build a separate 64-byte
     * array with its own constants and shifts. It uses nothing from the first method, so its
     * output is the same whether or not that one has been called.
     */
    public static byte[] fooBar2() {
        // Length 64, filled at indexes 0 to 63 in order. The length and the last index written
        // must be kept in step when entries are added or removed, or slots are left at 0 or the
        // call throws.
        byte[] data = new byte[64];
        int value;

        value = 423064324;
        // A shift of 16 keeps bits 16 to 23. For example, 0x00ABCDEF >>> 16 is 0xAB, which is 171;
        // as a signed byte that reads as 171 - 256 = -85.
        data[0] = (byte) (value >>> 16);

        value = 969526391;
        data[1] = (byte) (value >>> 11);

        value = 1707394531;
        data[2] = (byte) (value >>> 24);

        value = 606715565;
        data[3] = (byte) (value >>> 11);

        value = -415942350;
        data[4] = (byte) (value >>> 21);

        value = -124905126;
        data[5] = (byte) (value >>> 6);

        value = -379151451;
        data[6] = (byte) (value >>> 16);

        value = -853005895;
        data[7] = (byte) (value >>> 3);

        value = 1250741021;
        data[8] = (byte) (value >>> 10);

        value = 1907378783;
        data[9] = (byte) (value >>> 19);

        value = -2120438378;
        data[10] = (byte) (value >>> 19);

        value = 1304644963;
        data[11] = (byte) (value >>> 6);

        value = -590924733;
        data[12] = (byte) (value >>> 17);

        value = 84425153;
        data[13] = (byte) (value >>> 8);

        value = 1304391062;
        // With a shift of 2, bits 2 to 9 form the byte, so the low end of the constant decides the
        // element. For instance, 1000 >>> 2 is 250, whose eight bits read as the signed byte -6.
        data[14] = (byte) (value >>> 2);

        value = 1543741354;
        data[15] = (byte) (value >>> 12);

        value = 855418309;
        data[16] = (byte) (value >>> 23);

        value = 878986815;
        data[17] = (byte) (value >>> 5);

        value = -952310038;
        data[18] = (byte) (value >>> 21);

        value = -418299954;
        data[19] = (byte) (value >>> 21);

        value = -1655610133;
        data[20] = (byte) (value >>> 8);

        value = -431046116;
        data[21] = (byte) (value >>> 20);

        value = 1719655674;
        data[22] = (byte) (value >>> 21);

        value = 474755300;
        data[23] = (byte) (value >>> 7);

        value = 432172093;
        data[24] = (byte) (value >>> 5);

        value = -743075745;
        data[25] = (byte) (value >>> 10);

        value = -1579099759;
        data[26] = (byte) (value >>> 10);

        value = -1982888058;
        data[27] = (byte) (value >>> 19);

        value = 486233836;
        data[28] = (byte) (value >>> 23);

        value = -1931755052;
        data[29] = (byte) (value >>> 21);

        value = -714847103;
        data[30] = (byte) (value >>> 16);

        value = -1054432176;
        data[31] = (byte) (value >>> 13);

        value = 573313431;
        data[32] = (byte) (value >>> 3);

        value = 1288050890;
        data[33] = (byte) (value >>> 13);

        value = 983075430;
        data[34] = (byte) (value >>> 1);

        value = 2116025116;
        data[35] = (byte) (value >>> 3);

        value = 307963398;
        data[36] = (byte) (value >>> 5);

        value = 2050803348;
        data[37] = (byte) (value >>> 5);

        value = 1689252508;
        // For a non-negative constant and a shift of 24, the result is its top byte, which can
        // only be 0 to 127 because bit 31 is clear. At this shift only a negative constant can
        // yield a negative byte.
        data[38] = (byte) (value >>> 24);

        value = -187852385;
        data[39] = (byte) (value >>> 3);

        value = 842236579;
        data[40] = (byte) (value >>> 23);

        value = -1088669496;
        data[41] = (byte) (value >>> 8);

        value = -501815069;
        data[42] = (byte) (value >>> 2);

        value = -1440510654;
        data[43] = (byte) (value >>> 6);

        value = 1273810236;
        data[44] = (byte) (value >>> 9);

        value = -106935230;
        data[45] = (byte) (value >>> 6);

        value = -748295012;
        data[46] = (byte) (value >>> 20);

        value = 1047095499;
        data[47] = (byte) (value >>> 1);

        value = 78819667;
        data[48] = (byte) (value >>> 7);

        value = 420810018;
        data[49] = (byte) (value >>> 22);

        value = -1551393596;
        data[50] = (byte) (value >>> 1);

        value = 525626423;
        data[51] = (byte) (value >>> 9);

        value = 996442702;
        data[52] = (byte) (value >>> 16);

        value = 1551504282;
        data[53] = (byte) (value >>> 4);

        value = -1119925846;
        data[54] = (byte) (value >>> 3);

        value = 11716153;
        // A shift of 4 keeps bits 4 to 11, so the low four bits and everything from bit 12 up are
        // ignored. 0x0ABC >>> 4 and 0xFFFFFABC >>> 4 both end in 0xAB, so both store -85.
        data[55] = (byte) (value >>> 4);

        value = -1828006857;
        data[56] = (byte) (value >>> 20);

        value = -1427666731;
        data[57] = (byte) (value >>> 2);

        value = 833796604;
        data[58] = (byte) (value >>> 15);

        value = -2029632482;
        data[59] = (byte) (value >>> 12);

        value = -1691951556;
        data[60] = (byte) (value >>> 19);

        value = 808058962;
        data[61] = (byte) (value >>> 24);

        value = 137179983;
        data[62] = (byte) (value >>> 4);

        value = -408743130;
        // Element 63 is the last slot of the 64-byte array. Any entry added after it needs the
        // allocated length raised first.
        data[63] = (byte) (value >>> 12);
        // Returns the newly filled array, never null, for the caller to keep or change. Later
        // calls are not affected, because each call builds its own copy from the same literals.
        return data;
    }

}
