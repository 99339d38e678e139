AWSSTImport	; Stand-in: the AWSST (KBV archive interface) import's writes, from the client's calls
	; (module awsst). Patients go to ^SD as EVAPatient reads them, encounters to their case record (ADDTG^EVASRV), the rest to ^AWSST("import","data",...).
	; Arguments arrive as the client builds them: name/address/contact parts separated by $C(31).
	Q
wipeOut	; forgets what a broken-off import left half-written (the mapping stays)
	K ^AWSST("import","tmp")
	Q
savePatient(NAME,ADR,KONT,IGEL,STAAT,KOMM,VART,VNR,GEBNAME,GESCHL,GEBDAT,VSGESCHL,VSGEBDAT,VSADR)	; new patient, answers its number
	N P,S,I S P=$O(^SD(""),-1)\1+1,S=$C(31)
	S ^SD(P+.01)=$P(NAME,S,5)_"$&"_$P(NAME,S,2)_"$&"_$P(NAME,S,1)
	S:GEBDAT'="" ^SD(P+.02)=$$CONV4^DATJUTIL($E(GEBDAT,9,10)_"."_$E(GEBDAT,6,7)_"."_$E(GEBDAT,1,4))
	S ^SD(P+.03)=$P(ADR,S,1)_$S($P(ADR,S,2)'="":" "_$P(ADR,S,2),1:"")
	S ^SD(P+.04)=$P(ADR,S,3)_" "_$P(ADR,S,4)
	S:$P(KONT,S,2)'="" ^SD(P+.05)=$P(KONT,S,2)
	S ^SD(P+.06)=$S(GESCHL="male":"M",GESCHL="female":"W",1:GESCHL)
	S:$P(KONT,S,3)'="" ^SD(P+.07)=$P(KONT,S,3)
	S:$P(KONT,S,5)'="" ^SD(P+.09)=$P(KONT,S,5)
	S:VNR'="" ^SD(P+.12)=VNR
	F I="IGEL","STAAT","KOMM","VART","GEBNAME" S ^AWSST("import","data","Patient",P,I)=@I
	Q P
saveDiagnose(SICHER,DAUER,ABRREL,ICD,TEXT,PNR,DATUM)	; one diagnosis of the patient
	N I S I=$G(^AWSST("import","data","Diagnose",PNR))+1,^AWSST("import","data","Diagnose",PNR)=I
	S ^AWSST("import","data","Diagnose",PNR,I)=DATUM_"^"_ICD_"^"_SICHER_"^"_DAUER_"^"_ABRREL_"^"_TEXT
	Q
saveKrankenversicherungsverhaeltnis(KARTE,VART,WOP,VNR,PNR,VON,BIS,VKNR,IKNR,KKNAME)	; insurance of the patient
	S ^AWSST("import","data","KV",PNR,VON)=KARTE_"^"_VART_"^"_WOP_"^"_VNR_"^"_BIS_"^"_VKNR_"^"_IKNR_"^"_KKNAME
	S:KKNAME'="" ^SD(PNR+.11)=KKNAME S:VNR'="" ^SD(PNR+.12)=VNR
	Q
saveBetriebsstaette(BSNR,NAME,STR,PLZ,ORT,TEL,FAX,MAIL)	; practice site, listed in ^KVDTPRM("BSNR")
	N I S I=$O(^KVDTPRM("BSNR",""),-1)+1 I '$D(^AWSST("import","data","BSNR",BSNR)) S ^KVDTPRM("BSNR",I)=BSNR
	S ^AWSST("import","data","BSNR",BSNR)=NAME_"^"_STR_"^"_PLZ_"^"_ORT_"^"_TEL_"^"_FAX_"^"_MAIL
	Q
saveMitarbeiter(NAME,DK)	; staff member under its documentation abbreviation
	N S S S=$C(31),^KZ("DIKTAT",DK)=$$TRIM($P(NAME,S,1)_" "_$P(NAME,S,2)_" "_$P(NAME,S,4)_" "_$P(NAME,S,5))
	Q
saveBehandelnder(NAME,FACHGR,AKZ,DK,BSNR,LANR)	; practitioner under its AKZ (^PRM("AZ") lists the AKZs)
	N S S S=$C(31),^PRM("AZ",AKZ)=$$TRIM($P(NAME,S,1)_" "_$P(NAME,S,2)_" "_$P(NAME,S,5))
	S ^AWSST("import","data","Behandelnder",AKZ)=LANR_"^"_BSNR_"^"_DK_"^"_$TR(FACHGR,S,",")
	S:DK'="" ^KZ("DIKTATP",DK,"AKZ")=AKZ
	Q
saveBegegnung(TEXT,PNR,DATUM,DK,TG)	; the encounter's text as case-record entry of its day (DATUM yyyy-mm-dd...)
	D ADDTG^EVASRV(PNR,TG,$$CONV4^DATJUTIL($E(DATUM,9,10)_"."_$E(DATUM,6,7)_"."_$E(DATUM,1,4))_",0",TEXT,DK)
	Q
saveAbrechnungVorlaeufigZiffer(ID,PNR,GO,ZIFFER,MENGE,PREIS,DATUM,AKZ,ZUSATZ)	; provisional billing item
	N I S I=$G(^AWSST("import","data","Abrechnung",PNR))+1,^AWSST("import","data","Abrechnung",PNR)=I
	S ^AWSST("import","data","Abrechnung",PNR,I)=ID_"^"_GO_"^"_ZIFFER_"^"_MENGE_"^"_PREIS_"^"_DATUM_"^"_AKZ
	S ^AWSST("import","data","Abrechnung",PNR,I,"Zusatz")=ZUSATZ
	Q
convertTXT2PDF(F)	; the text report F as PDF beside it (CUPS' text filter); answers its server path
	; (/evaext/... lies in the data folder's evaext/), F on failure
	N L,P,E S E=$ZDIRECTORY_"evaext/",L=F S:$E(F,1,8)="/evaext/" L=E_$E(F,9,$L(F))
	S P=$P(L,".",1,$L(L,".")-1)_".pdf" S:P=".pdf" P=L_".pdf"
	ZSYSTEM "cupsfilter -m application/pdf '"_L_"' > '"_P_"' 2>/dev/null"
	Q:$ZSYSTEM F
	Q $S($E(P,1,$L(E))=E:"/evaext/"_$E(P,$L(E)+1,$L(P)),1:P)
TRIM(X)	F  Q:$E(X)'=" "  S X=$E(X,2,$L(X))
	F  Q:$E(X,$L(X))'=" "  S X=$E(X,1,$L(X)-1)
	F  Q:X'["  "  S X=$P(X,"  ")_" "_$P(X,"  ",2,999)
	Q X
