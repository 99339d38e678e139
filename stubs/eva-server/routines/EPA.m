EPA	; Stand-in: access protocol of the ePA in ^EPA("log","access",patient (0 = none),n,field)
	Q
protocolAccess(ACT,DOK,PAT,REP,UID,TIT,CODES,EXP)	;
	N N S N=$O(^EPA("log","access",PAT,""),-1)+1
	S ^EPA("log","access",PAT,N,"action")=ACT,^("documentation abbreviation")=DOK,^("time")=$H
	S:PAT ^EPA("log","access",PAT,N,"insurant ID")=$G(^SD(PAT_".12"))
	S:$G(REP)'="" ^EPA("log","access",PAT,N,"repositoryUniqueID")=REP
	S:$G(UID)'="" ^EPA("log","access",PAT,N,"documentUniqueID")=UID
	S:$G(TIT)'="" ^EPA("log","access",PAT,N,"documentTitle")=TIT
	S:$G(CODES)'="" ^EPA("log","access",PAT,N,"adhoc codes")=CODES
	S:$G(EXP)'="" ^EPA("log","access",PAT,N,"adhoc expiration")=EXP
	Q
saveAuthor(ID,DK,TYP,NN,VN,WVN,NZ,TIT,LANR,INST,ROLES,SPEC,TEL)	; the author management's author in ^PRM("EPA","Author",ID) (ID "" = a new one); lists are joined by "$&", codes are "code;system"
	N A,P,I,F S:ID="" ID=$O(^PRM("EPA","Author",""),-1)+1 K ^PRM("EPA","Author",ID) S A=$NA(^PRM("EPA","Author",ID)),P=$NA(@A@("AuthorPerson"))
	S @A@("DokKue")=$G(DK),@P@("AuthorType")=TYP,@P@("LastName")=NN,@P@("FirstName")=VN,@P@("AdditionalFirstName")=WVN,@P@("NameAffix")=NZ,@P@("Title")=TIT,@P@("LANR")=LANR
	F I=1:1:$L(INST,"$&") S F=$P(INST,"$&",I) S:F'="" @A@("AuthorInstitution",I)=F
	F I=1:1:$L(ROLES,"$&") S F=$P(ROLES,"$&",I) S:F'="" @A@("AuthorRole",I,"Code")=$P(F,";"),@A@("AuthorRole",I,"CodeSystem")=$P(F,";",2)
	F I=1:1:$L(SPEC,"$&") S F=$P(SPEC,"$&",I) S:F'="" @A@("AuthorSpecialty",I,"Code")=$P(F,";"),@A@("AuthorSpecialty",I,"CodeSystem")=$P(F,";",2)
	F I=1:1:$L(TEL,"$&") S F=$P(TEL,"$&",I) S:$P(F,";")="E-Mail" @A@("AuthorTelecommunication",I,"E-Mail")=$P(F,";",2,9)
	Q
