MPLAND	; Stand-in: the practice's medication plan (BMP, ^EMPDATA("MP",patient,number)) as a PDF
	Q
GETPDF(P,DAT,DIR,FILE,CHK)	; CHK=1: date (yyyyMMdd) of the newest plan or ""; else writes it as DIR/FILE (/evaext/... = the data folder's evaext/), answers that date
	N N,D,T,F,O,I,L,S
	S N=$O(^EMPDATA("MP",+P,""),-1) Q:N="" ""
	S D=$P(^EMPDATA("MP",+P,N),"_",2),D=$P(D,".",3)_$P(D,".",2)_$P(D,".",1)
	Q:$G(CHK) D
	S:$E(DIR,1,8)="/evaext/" DIR=$ZDIRECTORY_"evaext/"_$E(DIR,9,$L(DIR))
	ZSYSTEM "mkdir -p "_DIR
	S T="BT /F1 14 Tf 50 780 Td (Medikationsplan Patient "_+P_" vom "_$E(D,7,8)_"."_$E(D,5,6)_"."_$E(D,1,4)_") Tj ET"
	S O(1)="<< /Type /Catalog /Pages 2 0 R >>",O(2)="<< /Type /Pages /Kids [3 0 R] /Count 1 >>"
	S O(3)="<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>"
	S O(4)="<< /Length "_$L(T)_" >>"_$C(10)_"stream"_$C(10)_T_$C(10)_"endstream",O(5)="<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
	S S="%PDF-1.4"_$C(10) F I=1:1:5 S L(I)=$L(S),S=S_I_" 0 obj"_$C(10)_O(I)_$C(10)_"endobj"_$C(10)
	S L=$L(S),S=S_"xref"_$C(10)_"0 6"_$C(10)_"0000000000 65535 f "_$C(10) F I=1:1:5 S S=S_$TR($J(L(I),10)," ","0")_" 00000 n "_$C(10)
	S S=S_"trailer"_$C(10)_"<< /Size 6 /Root 1 0 R >>"_$C(10)_"startxref"_$C(10)_L_$C(10)_"%%EOF"_$C(10)
	S F=DIR_"/"_FILE O F:(NEWVERSION:STREAM:NOWRAP) U F W S C F
	Q D
