EEBResponse	; Stand-in: eEB answers of insurance companies arriving in the KIM inbox; the insurance data per patient ^EEB("DATA",patient)
	Q
processResponse(ID,WP)	; the eEB answer ID of the inbox (its mail file <evaext>/<KIM base folder>/<UCI>/MAIL/<day>/ID/ID.eml): the FHIR
	; document it carries into ^K200(handle,"Patient"/"error"/"message"), the EVA patients with its KVID or its name and
	; birth date into ^K200(handle,"PatientsByKvid"/"PatientsByNameBirthDate",patient); "0>>>>" handle ">>Bescheinigung" or ">>Fehler"
	N F,X,H,T,P,N,D S T=$S($G(^KIMMAIL("INBX",ID,"xkim"))["Fehler":"Fehler",1:"Bescheinigung")
	S F=$ZSEARCH($$EVAEXT^TICURL1(WP)_"/"_$G(^PRM("KVCONNECT","BASE"),"KVCONNECT")_"/*/MAIL/*/"_ID_"/"_ID_".eml")
	Q:F="" "1>>>>>>>>Die Nachricht "_ID_" ist nicht gespeichert"
	S X=$$XML(F) Q:X'["<Bundle" "1>>>>>>>>Die Nachricht "_ID_" enth{lt keine Ersatzbescheinigung"
	S H=$$GETID^UTIL2(),^K200(H,"message","mailId")=ID,^K200(H,"message","from")=$G(^KIMMAIL("INBX",ID,"from"))
	S ^K200(H,"message","assignedPatient")=$G(^KIMMAIL("INBX",ID,"eebPatient"))
	I T="Fehler" F N="code","display","text" S ^K200(H,"error",N)=$$V(X,"<details",N)
	Q:T="Fehler" "0>>>>"_H_">>"_T
	S P=$NA(^K200(H,"Patient")),@P@("family")=$$V(X,"<Patient","family"),@P@("given")=$$V(X,"<Patient","given")
	S @P@("birthDate")=$TR($$V(X,"<Patient","birthDate"),"-"),@P@("postalCode")=$$V(X,"<Patient","postalCode")
	S @P@("city")=$$V(X,"<Patient","city"),@P@("gender")=$$V(X,"<Patient","gender"),@P@("kvid")=$$V(X,"kvid-10","value")
	S X=$P(X,"<Coverage",2),@P@("ikKasse")=$$V(X,"iknr","value"),@P@("coverageType")=$$V(X,"<type","code")
	S @P@("periodStart")=$TR($$V(X,"<period","start"),"-"),@P@("periodEnd")=$TR($$V(X,"<period","end"),"-")
	S @P@("Versichertenart")=$$V(X,"versichertenart","code"),@P@("BesonderePersonengruppe")=$$V(X,"besondere-personengruppe","code")
	S @P@("DMP")=$$V(X,"dmp-kennzeichen","code")
	S X=0 F  S X=$O(^SD(X)) Q:X=""  I X#1=.01 S N=X\1,D=$G(^SD(N+.02)) D
	. I @P@("kvid")'="",$G(^SD(N+.12))=@P@("kvid") D PAT($NA(^K200(H,"PatientsByKvid",N)),N)
	. I $P(^SD(X),"$&")=@P@("family"),D,$ZD(D,"YEARMMDD")=@P@("birthDate") D PAT($NA(^K200(H,"PatientsByNameBirthDate",N)),N)
	Q "0>>>>"_H_">>"_T
PAT(G,N)	; EVA patient N in the layout of the certificate's patient
	N D,K S D=^SD(N+.01),@G@("family")=$P(D,"$&"),@G@("given")=$P(D,"$&",2),D=$G(^SD(N+.02)) S:D @G@("birthDate")=$ZD(D,"YEARMMDD")
	S D=$G(^SD(N+.04)),@G@("postalCode")=$P(D," "),@G@("city")=$P(D," ",2,9),@G@("gender")=$G(^SD(N+.06)),@G@("kvid")=$G(^SD(N+.12))
	S K=$G(^SD(N+.11)) S:K'="" @G@("ikKasse")=$G(^PRM("EEB","KASSE",K))
	Q
V(X,A,T)	; the value attribute of the first element T after the text A in the XML X
	Q $P($P($P(X,A,2),"<"_T_" value=""",2),"""")
XML(F)	; the first part of mail file F whose type is XML, Base64 decoded where it is so sent
	N L,S,B,X S (S,B)=0,X="" O F:(readonly:exception="G XMLE") U F
	F  R L Q:$ZEOF  S L=$TR(L,$C(13)) D  Q:S=3
	. I S=0 S:$E(L,1,2)="--" B=0 S:L["base64" B=1 S:L?1"Content-"1(1"T",1"t")1"ype:".E1"xml".E S=1 Q
	. I S=1 S:L["base64" B=1 S:L="" S=2 Q
	. I $E(L,1,2)="--" S S=3 Q
	. S X=X_L_$S(B:"",1:$C(10))
	C F Q $S(B:$$BAS64DEC^UTIL1(X),1:X)
XMLE	C F Q ""
saveEEBData(PNR,H)	; the insurance data of ^K200(H,"Patient") become the patient's (a new patient for "NEW_PATIENT"): ^EEB("DATA",PNR);
	; the answer mail keeps the patient in "eebPatient"
	N P,D Q:'$D(^K200(H,"Patient")) "1>>Die Daten der Ersatzbescheinigung fehlen"
	S P=$NA(^K200(H,"Patient")) I PNR="NEW_PATIENT" S PNR=$O(^SD(""),-1)\1+1,^SD(PNR+.01)=@P@("family")_"$&"_@P@("given")_"$&" D
	. S D=@P@("birthDate"),^SD(PNR+.04)=@P@("postalCode")_" "_@P@("city"),^SD(PNR+.12)=@P@("kvid")
	. S:D?8N ^SD(PNR+.02)=$$FUNC^%DATE($E(D,5,6)_"/"_$E(D,7,8)_"/"_$E(D,1,4))
	K ^EEB("DATA",PNR) M ^EEB("DATA",PNR)=@P S ^EEB("DATA",PNR)=$H
	S:$G(^K200(H,"message","mailId"))'="" ^KIMMAIL("INBX",^K200(H,"message","mailId"),"eebPatient")=PNR
	Q "0>>>>"_PNR
