UTIL5	; Stand-in: moves toolbar buttons in ^PRM("SYML2",EIO,"DEFAULT"|menu button,n); answers "" when done, else the reason
	Q
SYMLMVP(EIO,ALT,NEU)	; primary button ALT to position NEU, with its secondary bar
	Q $$MV(EIO,"DEFAULT",ALT,NEU)
SYMLMVS(EIO,PRIM,ALT,NEU)	; secondary button ALT of menu button PRIM to position NEU
	Q $$MV(EIO,PRIM,ALT,NEU)
changeButtonLeisteSecondaryToPrimary(EIO,PRIM,ALT,NEU)	; secondary button ALT of PRIM becomes primary button NEU
	N T I '$D(^PRM("SYML2",EIO,PRIM,ALT)) Q "Button "_ALT_" fehlt"
	M T=^PRM("SYML2",EIO,PRIM,ALT) D RAUS(EIO,PRIM,ALT),REIN(EIO,"DEFAULT",NEU,.T)
	Q ""
changeButtonLeistePrimaryToSecondary(EIO,ALT,NEU,MENU,NEUMENU)	; primary button ALT becomes button NEU of menu button MENU (afterwards number NEUMENU)
	N T I '$D(^PRM("SYML2",EIO,"DEFAULT",ALT)) Q "Button "_ALT_" fehlt"
	I ALT=MENU Q "Ein Menue-Button kann nicht in die sekundaere Leiste"
	M T=^PRM("SYML2",EIO,"DEFAULT",ALT) K T("MENUBUTTON")
	D REIN(EIO,MENU,NEU,.T),RAUS(EIO,"DEFAULT",ALT)
	Q ""
MV(EIO,B,ALT,NEU)	; within one bar
	N T,S,L S L=$$LETZTER(EIO,B)
	I '$D(^PRM("SYML2",EIO,B,ALT)) Q "Button "_ALT_" fehlt"
	I NEU<1!(NEU>L) Q "Position "_NEU_" ungueltig"
	Q:ALT=NEU ""
	M T=^PRM("SYML2",EIO,B,ALT) M:B="DEFAULT" S=^PRM("SYML2",EIO,ALT)
	D RAUS(EIO,B,ALT),REIN(EIO,B,NEU,.T,.S)
	Q ""
LETZTER(EIO,B)	Q +$O(^PRM("SYML2",EIO,B,""),-1)
RAUS(EIO,B,K)	; removes button K, the later ones move up by one
	N I,L S L=$$LETZTER(EIO,B)
	K ^PRM("SYML2",EIO,B,K) K:B="DEFAULT" ^PRM("SYML2",EIO,K)
	F I=K+1:1:L D UM(EIO,B,I,I-1)
	Q
REIN(EIO,B,P,T,S)	; inserts T (and for primary buttons the secondary bar S) at position P
	N I,L S L=$$LETZTER(EIO,B) S:P<1 P=1 S:P>(L+1) P=L+1
	F I=L:-1:P D UM(EIO,B,I,I+1)
	K ^PRM("SYML2",EIO,B,P) M ^PRM("SYML2",EIO,B,P)=T
	I B="DEFAULT" K ^PRM("SYML2",EIO,P) I $D(S) M ^PRM("SYML2",EIO,P)=S
	Q
UM(EIO,B,V,N)	; button V becomes N (N is free)
	M ^PRM("SYML2",EIO,B,N)=^PRM("SYML2",EIO,B,V) K ^PRM("SYML2",EIO,B,V)
	I B="DEFAULT" M ^PRM("SYML2",EIO,N)=^PRM("SYML2",EIO,V) K ^PRM("SYML2",EIO,V)
	Q
