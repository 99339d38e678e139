/*
 * Holds a fixed table of dosage forms as KeyValue code and label pairs in one static array of 278
 * slots, filled on the first call of getDosageForms. getDosageFormByCode reads through
 * getDosageForms, so it fills the table when needed and then scans it for an exact key. Both
 * methods share the static array and the populated flag, and no other code in this class writes
 * them. Slot 0 holds a prompt and slots 1 to 267 hold 267 real codes. KeyValue shows the label,
 * while the key is what a caller stores.
 */
package de.dalredor.EVAClient.module.krebsregister.providers;

/**
 * Darreichungsformen als Paare aus Code und Anzeigetext.
 */
public class DosageFormProvider {

    /**
     * Set only after every slot has been written. Later calls then return the same array without
     * rebuilding it.
     */
    private static boolean populated = false;

    /**
     * Capacity is 278, but only slots 0 to 267 are filled, which leaves 268 entries and ten
     * trailing nulls. A new entry needs a free index below 278. Writing index 278 or higher throws
     * ArrayIndexOutOfBoundsException on the first call. Anyone iterating the array has to skip the
     * null slots.
     */
    private static final KeyValue[] dosageForms = new KeyValue[278];

    /**
     * Returns the shared array itself, not a copy, in index order: slot 0 is the prompt entry,
     * then the codes in alphabetical order. Assigning into the returned array changes what every
     * later call and every lookup by code sees.
     */
    public static KeyValue[] getDosageForms() {
        // Nothing here ever resets populated, so the table is built at most once per loaded class.
        // After that, slots 0 to 267 change only if a caller assigns into the returned array.
        if (!populated) {
            // Slot 0 is a prompt, not a real dosage form. Keeping it at index 0 puts it ahead of
            // the real codes in the returned order.
            dosageForms[0] = new KeyValue("", "Bitte wählen");
            // Each entry pairs a three-letter code with a short label ending in that code in
            // parentheses. Entries whose labels repeat stay distinguishable that way, for example
            // "Salbe (ASN)" and "Salbe (ASO)".
            dosageForms[1] = new KeyValue("AEO", "Öl (AEO)");
            // Each slot index equals the code's rank in alphabetical order, counting the prompt as
            // 0: AEO is 1, AMP is 2 and APA is 3. Inserting a new code between AMP and APA means
            // moving APA and every later entry up by one, which puts ZPA into slot 268. That still
            // fits below 278.
            dosageForms[2] = new KeyValue("AMP", "Amp (AMP)");
            dosageForms[3] = new KeyValue("APA", "Amp (APA)");
            dosageForms[4] = new KeyValue("ASN", "Salbe (ASN)");
            dosageForms[5] = new KeyValue("ASO", "Salbe (ASO)");
            dosageForms[6] = new KeyValue("ATO", "Tropf (ATO)");
            dosageForms[7] = new KeyValue("ATR", "AuTropf (ATR)");
            dosageForms[8] = new KeyValue("AUB", "AuBad (AUB)");
            dosageForms[9] = new KeyValue("AUC", "AuCreme (AUC)");
            dosageForms[10] = new KeyValue("AUG", "AuGel (AUG)");
            dosageForms[11] = new KeyValue("AUS", "AuSalbe (AUS)");
            dosageForms[12] = new KeyValue("BAD", "Bad (BAD)");
            dosageForms[13] = new KeyValue("BAL", "Balsam (BAL)");
            dosageForms[14] = new KeyValue("BAN", "Bandage (BAN)");
            dosageForms[15] = new KeyValue("BEU", "Beutel (BEU)");
            dosageForms[16] = new KeyValue("BIN", "Binden (BIN)");
            dosageForms[17] = new KeyValue("BON", "Bonbons (BON)");
            dosageForms[18] = new KeyValue("BPL", "Platte (BPL)");
            dosageForms[19] = new KeyValue("BRE", "Brei (BRE)");
            dosageForms[20] = new KeyValue("BTA", "BrTabl (BTA)");
            dosageForms[21] = new KeyValue("CRE", "Creme (CRE)");
            dosageForms[22] = new KeyValue("DFL", "Flasche (DFL)");
            dosageForms[23] = new KeyValue("DIL", "Dilut (DIL)");
            // This label is just the code twice, "DIS (DIS)". FRB, GLI, KAT, KRI, LOV, LUP, PIV,
            // PLF to PLK, TRI, TSD and others further down follow the same pattern, so for them
            // the displayed text adds nothing beyond the code.
            dosageForms[24] = new KeyValue("DIS", "DIS (DIS)");
            // DKA, DRA and DRM use the same word "Dragees". The full labels still differ through
            // the code in parentheses, but a search on the leading word would hit three entries.
            // getDosageFormByCode avoids that because it compares keys only.
            dosageForms[25] = new KeyValue("DKA", "Dragees (DKA)");
            dosageForms[26] = new KeyValue("DOS", "Spray (DOS)");
            dosageForms[27] = new KeyValue("DRA", "Dragees (DRA)");
            dosageForms[28] = new KeyValue("DRM", "Dragees (DRM)");
            dosageForms[29] = new KeyValue("DSC", "Schaum (DSC)");
            dosageForms[30] = new KeyValue("DSS", "Spray (DSS)");
            dosageForms[31] = new KeyValue("EDP", "Pipette (EDP)");
            dosageForms[32] = new KeyValue("EIN", "Einrieb (EIN)");
            dosageForms[33] = new KeyValue("ELE", "Elektr (ELE)");
            dosageForms[34] = new KeyValue("ELI", "Elixier (ELI)");
            dosageForms[35] = new KeyValue("EMU", "Emul (EMU)");
            dosageForms[36] = new KeyValue("ESS", "Essenz (ESS)");
            dosageForms[37] = new KeyValue("ESU", "Supp (ESU)");
            dosageForms[38] = new KeyValue("EXT", "Extrakt (EXT)");
            dosageForms[39] = new KeyValue("FBE", "Beutel (FBE)");
            dosageForms[40] = new KeyValue("FBW", "Einrieb (FBW)");
            dosageForms[41] = new KeyValue("FDA", "Drag (FDA)");
            dosageForms[42] = new KeyValue("FER", "Spritze (FER)");
            dosageForms[43] = new KeyValue("FET", "Salbe (FET)");
            dosageForms[44] = new KeyValue("FLA", "Flasche (FLA)");
            // Labels such as this one contain umlauts. They display correctly only if the source
            // is compiled with the same character encoding it is saved in. Keys are plain ASCII,
            // so lookups by code are unaffected either way.
            dosageForms[45] = new KeyValue("FLE", "Flüss (FLE)");
            dosageForms[46] = new KeyValue("FLU", "Flüss (FLU)");
            dosageForms[47] = new KeyValue("FMR", "Tabl (FMR)");
            dosageForms[48] = new KeyValue("FOL", "Folie (FOL)");
            dosageForms[49] = new KeyValue("FRB", "FRB (FRB)");
            dosageForms[50] = new KeyValue("FSE", "Seife (FSE)");
            dosageForms[51] = new KeyValue("FTA", "Tabl (FTA)");
            dosageForms[52] = new KeyValue("GEK", "Gran (GEK)");
            dosageForms[53] = new KeyValue("GEL", "Gel (GEL)");
            dosageForms[54] = new KeyValue("GLI", "GLI (GLI)");
            dosageForms[55] = new KeyValue("GLO", "Globuli (GLO)");
            dosageForms[56] = new KeyValue("GMR", "Gran (GMR)");
            dosageForms[57] = new KeyValue("GPA", "Platte (GPA)");
            dosageForms[58] = new KeyValue("GRA", "Gran (GRA)");
            dosageForms[59] = new KeyValue("GSE", "Saft (GSE)");
            // The word Lösung is used here and for IFK, IIE, IIL, IIM, ILO, INF, LII, LOE, LSE,
            // PIF, PPL and SPL, thirteen codes in all. In a list these can be told apart only by
            // the code in parentheses.
            dosageForms[60] = new KeyValue("GUL", "Lösung (GUL)");
            dosageForms[61] = new KeyValue("HAS", "Handsch (HAS)");
            dosageForms[62] = new KeyValue("HKM", "Kaps (HKM)");
            dosageForms[63] = new KeyValue("HKP", "Kaps (HKP)");
            dosageForms[64] = new KeyValue("HPI", "InhKaps (HPI)");
            dosageForms[65] = new KeyValue("HVW", "Kaps (HVW)");
            dosageForms[66] = new KeyValue("IFA", "Amp (IFA)");
            dosageForms[67] = new KeyValue("IFB", "Beutel (IFB)");
            dosageForms[68] = new KeyValue("IFD", "InfDisp (IFD)");
            dosageForms[69] = new KeyValue("IFE", "Spritze (IFE)");
            dosageForms[70] = new KeyValue("IFF", "Flasche (IFF)");
            dosageForms[71] = new KeyValue("IFK", "Lösung (IFK)");
            dosageForms[72] = new KeyValue("IFL", "Flasch (IFL)");
            dosageForms[73] = new KeyValue("IFS", "Set (IFS)");
            dosageForms[74] = new KeyValue("IHA", "InhAmp (IHA)");
            dosageForms[75] = new KeyValue("IHP", "InhPulv (IHP)");
            dosageForms[76] = new KeyValue("IIE", "Lösung (IIE)");
            dosageForms[77] = new KeyValue("IIL", "Lösung (IIL)");
            dosageForms[78] = new KeyValue("IIM", "Lösung (IIM)");
            dosageForms[79] = new KeyValue("IKA", "InhKaps (IKA)");
            dosageForms[80] = new KeyValue("ILO", "Lösung (ILO)");
            dosageForms[81] = new KeyValue("IMP", "Impl (IMP)");
            dosageForms[82] = new KeyValue("INF", "Lösung (INF)");
            dosageForms[83] = new KeyValue("INH", "Inhalat (INH)");
            dosageForms[84] = new KeyValue("INI", "Flasche (INI)");
            dosageForms[85] = new KeyValue("INL", "InhLös (INL)");
            dosageForms[86] = new KeyValue("INS", "Tee (INS)");
            dosageForms[87] = new KeyValue("IST", "Instill (IST)");
            dosageForms[88] = new KeyValue("ISU", "Susp (ISU)");
            dosageForms[89] = new KeyValue("IUP", "Spirale (IUP)");
            dosageForms[90] = new KeyValue("KAN", "Kanüle (KAN)");
            dosageForms[91] = new KeyValue("KAP", "Kaps (KAP)");
            dosageForms[92] = new KeyValue("KAT", "KAT (KAT)");
            dosageForms[93] = new KeyValue("KDA", "KauDrag (KDA)");
            dosageForms[94] = new KeyValue("KEG", "Kegel (KEG)");
            dosageForms[95] = new KeyValue("KER", "Kerne (KER)");
            dosageForms[96] = new KeyValue("KGU", "Kaug (KGU)");
            dosageForms[97] = new KeyValue("KID", "Konz (KID)");
            dosageForms[98] = new KeyValue("KII", "Konz (KII)");
            dosageForms[99] = new KeyValue("KKS", "Supp (KKS)");
            // Index 100 holds the hundredth real code, because slot 0 is the prompt. The same
            // holds at every index: it counts the real codes up to and including that entry.
            dosageForms[100] = new KeyValue("KLI", "Klist (KLI)");
            dosageForms[101] = new KeyValue("KLT", "KlisTbl (KLT)");
            dosageForms[102] = new KeyValue("KMP", "Kaps (KMP)");
            dosageForms[103] = new KeyValue("KMR", "Kaps (KMR)");
            dosageForms[104] = new KeyValue("KOD", "Kondom (KOD)");
            dosageForms[105] = new KeyValue("KOM", "Kompr (KOM)");
            dosageForms[106] = new KeyValue("KON", "Konz (KON)");
            dosageForms[107] = new KeyValue("KPG", "KombiPg (KPG)");
            dosageForms[108] = new KeyValue("KRI", "KRI (KRI)");
            dosageForms[109] = new KeyValue("KSS", "Supp (KSS)");
            dosageForms[110] = new KeyValue("KSU", "Supp (KSU)");
            dosageForms[111] = new KeyValue("KTA", "KauTabl (KTA)");
            dosageForms[112] = new KeyValue("LAN", "Lanz (LAN)");
            dosageForms[113] = new KeyValue("LII", "Lösung (LII)");
            dosageForms[114] = new KeyValue("LIQ", "Flüss (LIQ)");
            dosageForms[115] = new KeyValue("LOE", "Lösung (LOE)");
            dosageForms[116] = new KeyValue("LOT", "Lotion (LOT)");
            dosageForms[117] = new KeyValue("LOV", "LOV (LOV)");
            dosageForms[118] = new KeyValue("LSE", "Lösung (LSE)");
            dosageForms[119] = new KeyValue("LTA", "Tabl (LTA)");
            dosageForms[120] = new KeyValue("LUP", "LUP (LUP)");
            dosageForms[121] = new KeyValue("LUT", "LuTabl (LUT)");
            dosageForms[122] = new KeyValue("MIL", "Milch (MIL)");
            dosageForms[123] = new KeyValue("MIS", "Misch (MIS)");
            dosageForms[124] = new KeyValue("MIX", "Mixtur (MIX)");
            dosageForms[125] = new KeyValue("MRG", "RetGran (MRG)");
            dosageForms[126] = new KeyValue("MRP", "Pellets (MRP)");
            dosageForms[127] = new KeyValue("MTA", "Tabl (MTA)");
            dosageForms[128] = new KeyValue("MUW", "MUW (MUW)");
            dosageForms[129] = new KeyValue("NAG", "NasGel (NAG)");
            dosageForms[130] = new KeyValue("NAO", "NasÖl (NAO)");
            dosageForms[131] = new KeyValue("NAS", "NasSpr (NAS)");
            dosageForms[132] = new KeyValue("NAW", "NAW (NAW)");
            dosageForms[133] = new KeyValue("NDS", "NasSpr (NDS)");
            dosageForms[134] = new KeyValue("NSA", "NSalbe (NSA)");
            dosageForms[135] = new KeyValue("NTR", "NTropf (NTR)");
            dosageForms[136] = new KeyValue("OCU", "OCU (OCU)");
            // AEO in slot 1 and OEL here share the word Öl, yet they sit 136 slots apart. The
            // array is ordered by key, not by label.
            dosageForms[137] = new KeyValue("OEL", "Öl (OEL)");
            dosageForms[138] = new KeyValue("OHT", "OTropf (OHT)");
            dosageForms[139] = new KeyValue("OVU", "Ovula (OVU)");
            dosageForms[140] = new KeyValue("PAS", "Pastill (PAS)");
            dosageForms[141] = new KeyValue("PEL", "Pellets (PEL)");
            dosageForms[142] = new KeyValue("PEN", "Pen (PEN)");
            dosageForms[143] = new KeyValue("PER", "Perlen (PER)");
            dosageForms[144] = new KeyValue("PFL", "Pflast (PFL)");
            dosageForms[145] = new KeyValue("PFT", "Pflast (PFT)");
            // Eleven codes from here to PUL show the word Pulver: PHI, PHV, PIE, PII, PIJ, PIK,
            // PIS, PKI, PLE, PLS and PUL. They are interleaved with code-only labels such as PIV
            // and PLF. Because the order follows the key, entries with the same word are not
            // grouped together.
            dosageForms[146] = new KeyValue("PHI", "Pulver (PHI)");
            dosageForms[147] = new KeyValue("PHV", "Pulver (PHV)");
            dosageForms[148] = new KeyValue("PIE", "Pulver (PIE)");
            dosageForms[149] = new KeyValue("PIF", "Lösung (PIF)");
            dosageForms[150] = new KeyValue("PII", "Pulver (PII)");
            dosageForms[151] = new KeyValue("PIJ", "Pulver (PIJ)");
            dosageForms[152] = new KeyValue("PIK", "Pulver (PIK)");
            dosageForms[153] = new KeyValue("PIS", "Pulver (PIS)");
            dosageForms[154] = new KeyValue("PIV", "PIV (PIV)");
            dosageForms[155] = new KeyValue("PKI", "Pulver (PKI)");
            dosageForms[156] = new KeyValue("PLE", "Pulver (PLE)");
            dosageForms[157] = new KeyValue("PLF", "PLF (PLF)");
            dosageForms[158] = new KeyValue("PLG", "PLG (PLG)");
            dosageForms[159] = new KeyValue("PLH", "PLH (PLH)");
            dosageForms[160] = new KeyValue("PLI", "PLI (PLI)");
            dosageForms[161] = new KeyValue("PLK", "PLK (PLK)");
            dosageForms[162] = new KeyValue("PLS", "Pulver (PLS)");
            dosageForms[163] = new KeyValue("PLV", "PLV (PLV)");
            dosageForms[164] = new KeyValue("PPL", "Lösung (PPL)");
            dosageForms[165] = new KeyValue("PRS", "PRS (PRS)");
            dosageForms[166] = new KeyValue("PSE", "Saft (PSE)");
            dosageForms[167] = new KeyValue("PST", "Paste (PST)");
            dosageForms[168] = new KeyValue("PUD", "Puder (PUD)");
            dosageForms[169] = new KeyValue("PUL", "Pulver (PUL)");
            // The label RetTabl belongs to RET, RUT and TVW. TVW sorts under T, so it sits 64
            // slots after RET and 58 after RUT.
            dosageForms[170] = new KeyValue("RED", "RetDrag (RED)");
            dosageForms[171] = new KeyValue("REK", "RetKaps (REK)");
            dosageForms[172] = new KeyValue("RET", "RetTabl (RET)");
            dosageForms[173] = new KeyValue("RGR", "RetGran (RGR)");
            dosageForms[174] = new KeyValue("RKA", "RekKaps (RKA)");
            dosageForms[175] = new KeyValue("RMS", "Depot (RMS)");
            dosageForms[176] = new KeyValue("RSC", "Schaum (RSC)");
            dosageForms[177] = new KeyValue("RSU", "RekSusp (RSU)");
            dosageForms[178] = new KeyValue("RUT", "RetTabl (RUT)");
            dosageForms[179] = new KeyValue("SAF", "Saft (SAF)");
            dosageForms[180] = new KeyValue("SAL", "Salbe (SAL)");
            dosageForms[181] = new KeyValue("SAM", "Salbe (SAM)");
            dosageForms[182] = new KeyValue("SCH", "Schaum (SCH)");
            dosageForms[183] = new KeyValue("SEI", "Seife (SEI)");
            dosageForms[184] = new KeyValue("SHA", "Schampoo (SHA)");
            dosageForms[185] = new KeyValue("SIR", "Sirup (SIR)");
            dosageForms[186] = new KeyValue("SMF", "SMF (SMF)");
            dosageForms[187] = new KeyValue("SMT", "SMT (SMT)");
            dosageForms[188] = new KeyValue("SMU", "Supp (SMU)");
            // Keys must stay unique. A second slot with an existing key such as SPA would still
            // appear in the returned array, but getDosageFormByCode stops at the lower index and
            // could never return the later one.
            dosageForms[189] = new KeyValue("SPA", "Amp (SPA)");
            dosageForms[190] = new KeyValue("SPF", "Flasche (SPF)");
            dosageForms[191] = new KeyValue("SPL", "Lösung (SPL)");
            dosageForms[192] = new KeyValue("SPR", "Spray (SPR)");
            dosageForms[193] = new KeyValue("SPT", "Spray (SPT)");
            dosageForms[194] = new KeyValue("SRI", "Spritze (SRI)");
            dosageForms[195] = new KeyValue("SSU", "Supp (SSU)");
            dosageForms[196] = new KeyValue("STA", "Amp (STA)");
            dosageForms[197] = new KeyValue("STB", "Stäbch (STB)");
            dosageForms[198] = new KeyValue("STI", "Stifte (STI)");
            dosageForms[199] = new KeyValue("STR", "Streif (STR)");
            dosageForms[200] = new KeyValue("SUB", "Subst (SUB)");
            dosageForms[201] = new KeyValue("SUE", "Susp (SUE)");
            dosageForms[202] = new KeyValue("SUL", "SubSpr (SUL)");
            dosageForms[203] = new KeyValue("SUP", "Supp (SUP)");
            dosageForms[204] = new KeyValue("SUS", "Susp (SUS)");
            dosageForms[205] = new KeyValue("SUT", "SubTabl (SUT)");
            dosageForms[206] = new KeyValue("SUV", "Susp (SUV)");
            dosageForms[207] = new KeyValue("SWA", "Schwamm (SWA)");
            // Tabl is shared by FMR, FTA, LTA, MTA, TAB, TKA, TMR and UTA, eight codes. As
            // elsewhere, only the key identifies which one was chosen.
            dosageForms[208] = new KeyValue("TAB", "Tabl (TAB)");
            dosageForms[209] = new KeyValue("TAE", "Tafel (TAE)");
            dosageForms[210] = new KeyValue("TAM", "Amp (TAM)");
            dosageForms[211] = new KeyValue("TEE", "Tee (TEE)");
            dosageForms[212] = new KeyValue("TEI", "Tropfen (TEI)");
            dosageForms[213] = new KeyValue("TES", "Test (TES)");
            dosageForms[214] = new KeyValue("TIN", "Tinktur (TIN)");
            dosageForms[215] = new KeyValue("TKA", "Tabl (TKA)");
            dosageForms[216] = new KeyValue("TLE", "LösTabl (TLE)");
            dosageForms[217] = new KeyValue("TMR", "Tabl (TMR)");
            dosageForms[218] = new KeyValue("TON", "Tonikum (TON)");
            dosageForms[219] = new KeyValue("TPN", "Tampon (TPN)");
            dosageForms[220] = new KeyValue("TPO", "Tamp (TPO)");
            dosageForms[221] = new KeyValue("TRA", "TrAmp (TRA)");
            dosageForms[222] = new KeyValue("TRI", "TRI (TRI)");
            dosageForms[223] = new KeyValue("TRO", "Tropfen (TRO)");
            dosageForms[224] = new KeyValue("TRS", "TRS (TRS)");
            dosageForms[225] = new KeyValue("TRT", "TrTabl (TRT)");
            dosageForms[226] = new KeyValue("TSA", "Saft (TSA)");
            dosageForms[227] = new KeyValue("TSD", "TSD (TSD)");
            dosageForms[228] = new KeyValue("TSE", "SusTabl (TSE)");
            dosageForms[229] = new KeyValue("TSS", "TSS (TSS)");
            dosageForms[230] = new KeyValue("TST", "Test (TST)");
            dosageForms[231] = new KeyValue("TSY", "TSY (TSY)");
            dosageForms[232] = new KeyValue("TTR", "Test (TTR)");
            dosageForms[233] = new KeyValue("TUB", "Tube (TUB)");
            dosageForms[234] = new KeyValue("TUE", "Tücher (TUE)");
            dosageForms[235] = new KeyValue("TUP", "Tupfer (TUP)");
            dosageForms[236] = new KeyValue("TVW", "RetTabl (TVW)");
            dosageForms[237] = new KeyValue("UTA", "Tabl (UTA)");
            dosageForms[238] = new KeyValue("VAL", "VagLös (VAL)");
            dosageForms[239] = new KeyValue("VAR", "VagRing (VAR)");
            dosageForms[240] = new KeyValue("VCR", "VagCrem (VCR)");
            dosageForms[241] = new KeyValue("VER", "Verband (VER)");
            dosageForms[242] = new KeyValue("VGE", "VagGel (VGE)");
            dosageForms[243] = new KeyValue("VKA", "VagKaps (VKA)");
            dosageForms[244] = new KeyValue("VLI", "Vlies (VLI)");
            dosageForms[245] = new KeyValue("VOV", "VagOvul (VOV)");
            dosageForms[246] = new KeyValue("VST", "VagStäb (VST)");
            dosageForms[247] = new KeyValue("VSU", "VagSupp (VSU)");
            dosageForms[248] = new KeyValue("VTA", "VagTabl (VTA)");
            dosageForms[249] = new KeyValue("WAT", "Watte (WAT)");
            dosageForms[250] = new KeyValue("WGA", "Gaze (WGA)");
            dosageForms[251] = new KeyValue("WKA", "Kaps (WKA)");
            dosageForms[252] = new KeyValue("WKM", "Kaps (WKM)");
            dosageForms[253] = new KeyValue("WUE", "Würfel (WUE)");
            // From here to the end, several labels contain periods or umlauts, such as "Festig."
            // and "Bürste". These are ordinary characters of the label and play no part in lookup,
            // which compares the key only.
            dosageForms[254] = new KeyValue("XDG", "Gel (XDG)");
            dosageForms[255] = new KeyValue("XDS", "Spray (XDS)");
            dosageForms[256] = new KeyValue("XFE", "Festig. (XFE)");
            dosageForms[257] = new KeyValue("XGM", "Mask (XGM)");
            dosageForms[258] = new KeyValue("XHS", "Spül. (XHS)");
            dosageForms[259] = new KeyValue("XNC", "Creme (XNC)");
            dosageForms[260] = new KeyValue("XPK", "Pflege (XPK)");
            dosageForms[261] = new KeyValue("XTC", "Creme (XTC)");
            dosageForms[262] = new KeyValue("ZAM", "Amp (ZAM)");
            dosageForms[263] = new KeyValue("ZBU", "Bürste (ZBU)");
            dosageForms[264] = new KeyValue("ZCR", "Zahncr. (ZCR)");
            dosageForms[265] = new KeyValue("ZGE", "Zahngel (ZGE)");
            dosageForms[266] = new KeyValue("ZKA", "ZerbKps. (ZKA)");
            // Slot 267 is the highest index written, so slots 268 to 277 stay null. A code that
            // sorts after ZPA can go into slot 268 without moving anything. A code that sorts
            // earlier needs the following entries shifted up by one.
            dosageForms[267] = new KeyValue("ZPA", "Zahnp. (ZPA)");
            // Set last, so an exception while filling leaves the flag false and the next call
            // starts again from slot 0.
            populated = true;
        }
        // The same array object is returned on every call, and its length is always 278. A caller
        // that uses length as the number of entries counts 278 positions, ten more than the 268
        // that are filled.
        return dosageForms;
    }

    /**
     * Linear, case-sensitive search over all 278 slots by exact key. code must not be null: slot 0
     * is never null, so code.equals is reached on the first pass and throws NullPointerException.
     * If two slots ever share a key, the lower index wins.
     */
    public static KeyValue getDosageFormByCode(String code) {
        // Goes through getDosageForms, so a lookup also works when nothing has read the list yet
        // and the array is still empty.
        for (KeyValue keyValue : getDosageForms()) {
            // the array has more slots than entries; unused slots are null
            if(keyValue != null && code.equals(keyValue.getKey())){
                // Returns the array element itself, so the result is == to the element at that
                // index in the array from getDosageForms. KeyValue does not override equals, so
                // identity is the only equality a caller can rely on. The fallback below is never
                // equal to any element.
                return keyValue;
            }
        }
        // An unknown code yields a fresh KeyValue with empty key and text on every call. It is
        // never null, so callers can read it without a null check. It is a separate object, never
        // one of the array's entries.
        return new KeyValue("","");
    }

}
