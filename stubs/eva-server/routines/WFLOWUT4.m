WFLOWUT4	; Stand-in: letter work flow. A letter is ^BR(P,yyyyMMdd,index,property) (see setBriefe^UTIL2): "P" folder
	; (EVAEXT = the server's evaext folder, Ö = /), "D" file, "WFLOW" its text group and text ("TG$&text")
	Q
BRNACHTG(P,D,I,TG,TX)	; copies the letter as an entry into text group TG (default B) of the patient's record; 1 when done
	N T S T=$G(TX) S:T="" T="Brief "_$G(^BR(P,D,I,"Beschreibung"))_" ("_$G(^BR(P,D,I,"D"))_")"
	D ADDTG^EVASRV(P,$S($G(TG)'="":TG,1:"B"),$H,T,"")
	Q 1
BriefPreview(P,D,I,TG,TX)	; the lines of the letter's file into ^K1000(key,n,"ZT"); answers the key, -1 when the file can't be read
	N F,K,N,X,Z S F=$$FILE(P,D,I) Q:F="" -1
	S K=$I(^K1000),N=0
	O F:(READONLY):1 E  Q -1
	U F F  R X Q:$ZEOF  S N=N+1,^K1000(K,N,"ZT")=X
	C F
	Q K
FILE(P,D,I)	; the letter's file, relative to the server's data folder
	N F S F=$G(^BR(P,D,I,"P"))_$G(^BR(P,D,I,"D")) Q:$G(^BR(P,D,I,"D"))="" ""
	S:F["EVAEXT" F=$P(F,"EVAEXT")_"evaext"_$P(F,"EVAEXT",2,99)
	Q $TR(F,"\","/")
