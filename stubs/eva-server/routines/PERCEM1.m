PERCEM1	; Stand-in: filing of the medical data (measurements) of a patient
	; ^SDMD(pid,-day,field)=value, ^SDMD(pid,-day,"SSW","S")=week of pregnancy; settings ^PRM("MEDDAT","FELD",field,...)
	Q
ABLAGE(P,DK,R)	; takes ^K20(R,-day,field)=value over into ^SDMD (value "": removed), files the values
	; of fields with a text group (^PRM("MEDDAT","FELD",field,"TG")) in the record, then clears ^K20(R)
	N D,F,V,T,X
	S D="" F  S D=$O(^K20(R,D)) Q:D=""  S F="" F  S F=$O(^K20(R,D,F)) Q:F=""  D
	. S V=$G(^K20(R,D,F))
	. I V="" K ^SDMD(P,D,F) Q
	. K ^SDMD(P,D,F) M ^SDMD(P,D,F)=^K20(R,D,F)
	. S T=$G(^PRM("MEDDAT","FELD",F,"TG")) Q:T=""  Q:F="SSW"
	. S X=$G(^PRM("MEDDAT","FELD",F,"AnzeigeName"),F)_": "_V_$S($G(^PRM("MEDDAT","FELD",F,"Einheit"))'="":" "_^("Einheit"),1:"")
	. D ADDTG^EVASRV(P,T,-D_","_$P($H,",",2),X,DK)
	K ^K20(R)
	Q
