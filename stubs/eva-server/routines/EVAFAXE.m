EVAFAXE	; Stand-in: EVA-Fax jobs ^EVAFAX(node,id,field); node NEU (created, not yet taken by the
	; EVA-Box), SENDING, SENT, DEFEKT; the box stand-in (stubs/evabox-fax) moves them on
	Q
GETFAXCOUNTER()	; the next fax ID
	Q $I(^EVAFAX("COUNTER"))
GETFAXKNOTEN(ID)	; the node that holds fax ID, "" if none
	N K F K="NEU","SENDING","SENT","DEFEKT" Q:$D(^EVAFAX(K,ID))
	Q $S($D(^EVAFAX(K,ID)):K,1:"")
GETFAX(K,ID)	; id$&created$&tries$&recipient$&number$&site$&UCI$&patient name$&remark$&status$&patient$&send time
	Q:'$D(^EVAFAX(K,ID)) ""
	N F,P,N,R S P=+$G(^EVAFAX(K,ID,"PATIENTENNUMMER")),N=$G(^SD(P_".01"))
	S N=$S(P&(N'=""):$P(N,"$&")_", "_$P(N,"$&",2),1:"")
	S R=ID F F="ERSTELLUNG","VERSUCHE","EMPFAENGER","FAXNUMMER","STANDORT","UCI" S R=R_"$&"_$G(^EVAFAX(K,ID,F))
	S R=R_"$&"_N_"$&"_$G(^EVAFAX(K,ID,"BEMERKUNG"))_"$&"_$G(^EVAFAX(K,ID,"STATUS"))_"$&"_P_"$&"_$G(^EVAFAX(K,ID,"SENDEZEIT"))
	Q R
CREATEFAX(ID,DK,ER,SZ,EM,NR,SO,U,P,BE,PF,DA,HA)	; new job in NEU; times in ms since 1970; PF the folder, DA the file, HA its MD5 (optional)
	N G,TG S G=$NA(^EVAFAX("NEU",ID))
	S @G@("DOKUKUERZEL")=DK,@G@("ERSTELLUNG")=ER,@G@("SENDEZEIT")=SZ,@G@("EMPFAENGER")=EM,@G@("FAXNUMMER")=NR
	S @G@("STANDORT")=SO,@G@("UCI")=U,@G@("PATIENTENNUMMER")=+P,@G@("BEMERKUNG")=BE,@G@("PFAD")=PF,@G@("DATEI")=DA
	S @G@("HASH")=$G(HA),@G@("VERSUCHE")=0,@G@("STATUS")=""
	; a patient's fax goes into his record under the text group of "FAX RECORDTG" (J;group)
	S TG=$G(^EVAFAX("EINSTELLUNGEN","FAX RECORDTG")) I +P,$E(TG)="J",$P(TG,";",2)'="" D
	. D ADDTG^EVASRV(+P,$P(TG,";",2),$H,"Fax an "_EM_" ("_NR_"): "_DA_$S(BE'="":" - "_BE,1:""),DK)
	Q
ERZEUGELOGDATEI(D,KAT)	; writes the log entries of category KAT to file D (server path /evaext/... lies in the data folder's evaext/)
	N I,L S:$E(D,1,8)="/evaext/" D=$ZDIRECTORY_"evaext/"_$E(D,9,$L(D))
	ZSYSTEM "mkdir -p '"_$P(D,"/",1,$L(D,"/")-1)_"'"
	O D:(NEWVERSION) U D
	S I="" F  S I=$O(^EVAFAX("LOG",KAT,I)) Q:I=""  S L=^(I) W $ZD($P(L,"^"),"DD.MM.YEAR 24:60:SS")," ",$P(L,"^",2)," ",$P(L,"^",3,$L(L,"^")),!
	C D
	Q
MAPPEFAXBEFEHL(M)	; the fax printer command of EVA leads to module M ("EVA-Fax" or "CAPI-Fax")
	S ^EVAFAX("EINSTELLUNGEN","BEFEHL")=$S(M="EVA-Fax":"EVAFAX",M="CAPI-Fax":"CAPIFAX",1:"")
	Q
