/*
 * Column positions for the rows of a backing file, grouped into one nested class per document
 * kind, so that code reading or writing a row can address a field by name instead of by a bare
 * number. Each nested class numbers its fields from 0 without gaps, so its highest constant plus
 * one is the column count a row of that kind needs. The groups share no state and are independent
 * of each other. Index 1 means BSNR for a OneClick row but UNB_5_UHRZEIT for a DaleUV row, so the
 * constants must be used with the group that matches the row's kind.
 */
package de.dalredor.EVAClient.kvconnect.data.fields;

/**
 * Spalten-Indizes der Felder im Backing-File
 */
public final class BackingFileFields {

    /**
     * OneClick rows use columns 0 to 8, so a row needs at least nine columns to hold
     * DOKUMENTEN_TYP, and a new field would take 9 to keep the indices free of gaps.
     */
    public static final class OneClick {
        public static final int VERSION                   = 0;
        public static final int BSNR                      = 1;
        public static final int TESTDATEN                 = 2;
        public static final int LIEFERUNGS_ZEITPUNKT      = 3;
        public static final int QUARTAL                   = 4;
        public static final int VOLLSTAENDIG              = 5;
        public static final int ANHANG                    = 6;
        public static final int GUID                      = 7;
        
        /** 
         * Nach dem 1-Klick-Import halten wir den Dokumenten-Typ fest
         */
        public static final int DOKUMENTEN_TYP            = 8;
            }
    
    /**
     * DaleUV rows need ten columns, 0 to 9. The digit inside a name is not the column index:
     * UVT_1_NAME is column 3 and VIN_9_GEBURTSDATUM happens to be column 9.
     */
    public static final class DaleUV {
        public static final int UNB_4_DATUM               = 0;
        public static final int UNB_5_UHRZEIT             = 1;
        public static final int UNH_2_NTYP_VERSION        = 2;
        public static final int UVT_1_NAME                = 3;
        public static final int UVT_2_IK                  = 4;
        public static final int UVT_3_DATUM               = 5;
        public static final int UVT_4_UNFALLTAG           = 6;
        public static final int VIN_1_NACHNAME            = 7;
        public static final int VIN_2_VORNAME             = 8;
		public static final int VIN_9_GEBURTSDATUM        = 9;
    }

    /**
     * eDMP rows need only three columns, 0 to 2.
     */
    public static final class eDMP {
        public static final int ERSTELLUNGSDATUM          = 0;
        public static final int ARCHIV_KONKATENATION      = 1;
        public static final int ZEITRAUM_KONKATENATION    = 2;
    }

    /**
     * eArztbrief indices run from 0 up to 29, so a row needs at least 30 columns to hold
     * PRCP_BSNR.
     */
    public static final class eArztbrief {
        public static final int AUTHOR_PREFIX_NAME        = 0;	/* Autor: Herr */
        public static final int AUTHOR_GIVEN_NAME         = 1;	/* Autor: Max */
        public static final int AUTHOR_FAMILY_NAME        = 2;	/* Autor: Mustermann */
        public static final int AUTHOR_LANR               = 3;	/* Autor: LANR */
        public static final int TIME                      = 4;	/* Datum und Uhrzeit */
        public static final int TITLE                     = 5;	/* Titel */
        public static final int PRCP_PREFIX_NAME          = 6;	/* Empfänger: Herr */
        public static final int PRCP_GIVEN_NAME           = 7;	/* Empfänger: Max */
        public static final int PRCP_FAMILY_NAME          = 8;	/* Empfänger: Mustermann */
        public static final int PRCP_KV_ADDRESS           = 9;	/* Empfänger: KV-Fax / KV-Mail */
        public static final int TRC_RECIPIENTS            = 10;	/* CC-Empfänger */
        public static final int PATIENT_KVNR              = 11;	/* Patient: Versichertennummer */
        public static final int PATIENT_GIVEN_NAME        = 12;	/* Patient: Vorname */
        public static final int PATIENT_FAMILY_NAME       = 13;	/* Patient: Nachname */
        public static final int PATIENT_BIRTH_TIME        = 14;	/* Patient: Geburtsdatum */
        public static final int PATIENT_GENDER_CODE       = 15;	/* Patient: Geschlecht */
        public static final int PATIENT_STREET_NAME       = 16;	/* Patient: Strasse */
        public static final int PATIENT_HOUSE_NUMBER      = 17;	/* Patient: Haus-Nr. */
        public static final int PATIENT_POSTAL_CODE       = 18;	/* Patient: PLZ */
        public static final int PATIENT_CITY              = 19;	/* Patient: Stadt */
        public static final int ORGANISATION_NAME         = 20;	/* Org: Firma */
        public static final int ORGANISATION_BSNR         = 21;	/* Org: BSNR */
        /**
         * Every number is written out by hand, so a new field must take a value not yet used in
         * this group, since two constants with the same value would read and write the same
         * column.
         */
        public static final int PATIENT_VSS               = 22;
        public static final int PATIENT_IKNR              = 23;
        public static final int PATIENT_PREFIX_AC         = 24;
        public static final int PATIENT_PREFIX_NB         = 25;
        public static final int PATIENT_PREFIX_VV         = 26;
        public static final int MAIL_MESSSAGE_ID          = 27;	/* Mail: Message-ID */
        public static final int MAIL_TEXT_PART            = 28;	/* Mail: Text als Pseudo-Anhang */
        public static final int PRCP_BSNR                 = 29; /* Empfänger: Betriebsstaetten-Nummer */
    }

    /**
     * ePA rows need two columns, with SENDER at 0 and DOC_TYPE at 1.
     */
    public static final class ePA {
	public static final int SENDER                    = 0;    /* Sender */
	public static final int DOC_TYPE                  = 1;    /* Dokumentenart */
    }
}
