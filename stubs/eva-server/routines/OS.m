OS	; Stand-in: UCIs (all UCIs share one database here)
	Q
UCI(U)	Q U
HOSTCMD(C)	; runs the shell command C on this host in the data folder; the server paths /evaext/...
	; lie there under evaext/; 1 = exit status 0
	N P,S S S=1 F  S P=$F(C,"/evaext/",S) Q:'P  S C=$E(C,1,P-9)_$ZDIRECTORY_$E(C,P-7,$L(C)),S=P+$L($ZDIRECTORY)
	ZSYSTEM C
	Q $ZSYSTEM=0
FNF(F)	; file name F in the form of this host's system (SYS="GTM": Unix, "/" separators)
	Q $TR(F,"\","/")
EJC(A)	; EVAJavaCoupling control, A="SSD" restarts it; the stand-in's coupling is the running
	; server itself and needs no restart: the request is noted in ^OS("EJC")
	S ^OS("EJC",$H)=A
	Q 1
