PALIUTL	; Stand-in: the server's check of a field of the patient-list definition (PatientenListeDialog)
	Q
CHECK(TYP,WERT,ZTYP)	; field TYP (BEZ, KUE, LOGIK, such<row>, ...), WERT and the row's type ZTYP in Base64; answers in Base64
	; "" (keep the value), $C(17)_error text or a corrected value; the vendor's rules can't be had, so every value is kept
	Q ""
