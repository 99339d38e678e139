TIINA	; Stand-in: the certificate service of the Impfnachweis; instead of the RKI service it makes a
	; plain PDF from the stored entry ^INA(type,patient,index), stores it base64 in 200-character
	; pieces under ^INA(type,patient,index,"base64pdf",n) and answers "0>>>>" and the base64 text
	Q
requestCertificate(T,P,I,BSNR,EIO)	; "0>>>>base64" or "-1>>message"
	N L,N,PDF,B,K
	Q:(T'="vacc")&(T'="recov") "-1>>Der Zertifikatstyp "_T_" ist unbekannt."
	Q:'$D(^INA(T,P,I)) "-1>>Zu diesem Eintrag sind keine Daten gespeichert."
	Q:BSNR="" "-1>>Es ist keine BSNR hinterlegt."
	Q:$P($G(^SD(P_".01")),"$&")="" "-1>>Der Patient "_P_" ist nicht vorhanden."
	D LINES(T,P,I,BSNR,.L)
	S PDF=$$PDF(.L),B=$$BAS64ENC^UTIL1(PDF)
	K ^INA(T,P,I,"base64pdf")
	F K=1:1:$L(B)+199\200 S ^INA(T,P,I,"base64pdf",K)=$E(B,K-1*200+1,K*200)
	S ^INA(T,P,I,"uvci")=L("uvci")
	Q "0>>>>"_B
LINES(T,P,I,BSNR,L)	; the certificate's lines L(n)
	N V,X,N S V=$NA(^INA(T,P,I)),X=$G(^SD(P_".01"))
	S L("uvci")="URN:UVCI:01DE/"_BSNR_"/"_$TR($J(P,6)_$J(I,3)_$P($H,",",2)," ","0")
	S N=0
	S N=N+1,L(N)=$S(T="vacc":"Digitales COVID-Zertifikat der EU - Impfzertifikat",1:"Digitales COVID-Zertifikat der EU - Genesenenzertifikat")
	S N=N+1,L(N)=""
	S N=N+1,L(N)="Name: "_$P(X,"$&")_", "_$P(X,"$&",2)
	S N=N+1,L(N)="Geburtsdatum: "_$S($G(^SD(P_".02"))'="":$ZD(^SD(P_".02"),"DD.MM.YEAR"),1:"")
	S N=N+1,L(N)=""
	I T="vacc" D
	. S N=N+1,L(N)="Zielkrankheit: COVID-19"
	. S N=N+1,L(N)="Impfstoff: "_$G(@V@("product"))
	. S N=N+1,L(N)="Hersteller: "_$G(@V@("manufacturer"))
	. S N=N+1,L(N)="Impfstoffart: "_$G(@V@("vaccineType"))
	. S N=N+1,L(N)="Dosis: "_$G(@V@("doseNumber"))_" von "_$G(@V@("totalDoses"))
	. S N=N+1,L(N)="Datum der Impfung: "_$$DATUM^INA($G(@V@("date")))
	I T="recov" D
	. S N=N+1,L(N)="Zielkrankheit: COVID-19"
	. S N=N+1,L(N)="Datum des ersten positiven Tests: "_$$DATUM^INA($G(@V@("datePosTest")))
	. S N=N+1,L(N)="G}ltig ab: "_$$DATUM^INA($G(@V@("dateFrom")))
	. S N=N+1,L(N)="G}ltig bis: "_$$DATUM^INA($G(@V@("dateUntil")))
	S N=N+1,L(N)="Land: Deutschland (DE)"
	S N=N+1,L(N)="Zertifikatsaussteller: Robert Koch-Institut"
	S N=N+1,L(N)="Zertifikatskennung: "_L("uvci")
	S N=N+1,L(N)="Ausgestellt am: "_$ZD($H,"DD.MM.YEAR")_" f}r Betriebsst{tte "_BSNR
	S N=N+1,L(N)=""
	S N=N+1,L(N)="Dieses Dokument wurde von der Stand-in des Zertifikatsservice erzeugt."
	S N=N+1,L(N)="Es enth{lt keinen QR-Code und keine Signatur und ist kein g}ltiger Nachweis."
	S N=N+1,L(N)="Die Angaben stammen aus dem Eintrag "_T_" "_I_" des Patienten "_P_"."
	S N=N+1,L(N)=""
	S N=N+1,L(N)="Das digitale COVID-Zertifikat der EU ist ein Nachweis dar}ber, dass eine Person"
	S N=N+1,L(N)=$S(T="vacc":"gegen COVID-19 geimpft wurde.",1:"von einer Infektion mit SARS-CoV-2 genesen ist.")_" Die Daten des Zertifikats geh|ren zu der"
	S N=N+1,L(N)="oben genannten Person und werden nur f}r die Pr}fung des Nachweises verwendet."
	S N=N+1,L(N)="Bitte pr}fen Sie Name und Geburtsdatum; sie m}ssen mit dem Ausweis }bereinstimmen."
	S N=N+1,L(N)="Bei Fehlern wenden Sie sich an die Praxis, die das Zertifikat ausgestellt hat."
	Q
PDF(L)	; a one-page PDF (Helvetica, WinAnsi) with the lines L(1..n)
	N O,S,N,Y,X,R,K,OFF
	S S="BT /F1 16 Tf 56 780 Td 18 TL",N=""
	F  S N=$O(L(N)) Q:N'=+N  S S=S_$S(N=1:"",N=2:" /F1 11 Tf",1:"")_" ("_$$ESC(L(N))_") '"
	S S=S_" ET"
	S O(1)="<< /Type /Catalog /Pages 2 0 R >>"
	S O(2)="<< /Type /Pages /Kids [3 0 R] /Count 1 >>"
	S O(3)="<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>"
	S O(4)="<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
	S O(5)="<< /Length "_$L(S)_" >>"_$C(10)_"stream"_$C(10)_S_$C(10)_"endstream"
	S R="%PDF-1.4"_$C(10)
	F K=1:1:5 S OFF(K)=$L(R),R=R_K_" 0 obj"_$C(10)_O(K)_$C(10)_"endobj"_$C(10)
	S X=$L(R),R=R_"xref"_$C(10)_"0 6"_$C(10)_"0000000000 65535 f "_$C(10)
	F K=1:1:5 S R=R_$TR($J(OFF(K),10)," ","0")_" 00000 n "_$C(10)
	Q R_"trailer"_$C(10)_"<< /Size 6 /Root 1 0 R >>"_$C(10)_"startxref"_$C(10)_X_$C(10)_"%%EOF"_$C(10)
ESC(X)	; PDF string: umlauts of the 7-bit set to WinAnsi, \ ( ) escaped
	N I,C,R S X=$TR(X,"[\]{|}~",$C(196,214,220,228,246,252,223)),R=""
	F I=1:1:$L(X) S C=$E(X,I) S R=R_$S("\()"[C:"\"_C,1:C)
	Q R
