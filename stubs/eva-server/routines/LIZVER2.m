LIZVER2	; Stand-in of the licence status: every licence is inactive, none can be activated
	Q
getLizStatus(TYP)	; lines "licence$&active$&ordered by$&group" of group TYP (base, ti, additional; hzv has no contracts), in the
	; order the licence dialog reads them; none is active, "ordered by" is what an order stored in ^TILIZ(licence,"ordered")
	N L,I,X,R S R=""
	S L=$S(TYP="base":"Arzneimittelinformationssystem;Archiv Programm",TYP="ti":"EVA-NFDM;EVA-eMP;EVA-ePA;KIM-Dienst;KIM-Dienst Zusatzpostfach;Softwarewartung-eRP;KIM-eArztbrief Versand;KIM-eArztbrief Empfang;TI-Gateway",1:"")
	S:TYP="additional" L="Dale-UV;eForms;ImpfDocNE;Softwarewartung Krebsregister-Modul;SMS-Versand;VIOMEDI Videosprechstunde - EVA-Schnittstellenwartung;Zeiterfassung;Softwarewartung EVA Onlineterminvergabe"
	Q:L="" ""
	F I=1:1:$L(L,";") S X=$P(L,";",I) S R=R_$S(I=1:"",1:$C(10))_X_"$&0$&"_$G(^TILIZ(X,"ordered"))_"$&"_TYP
	Q R
getLicenseCount(ID)	Q 0
activateLicense(NR,LIZ,TXT)	Q
