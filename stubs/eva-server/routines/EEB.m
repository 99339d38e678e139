EEB	; Stand-in: insurance master data for the eEB (elektronische Ersatzbescheinigung): ^PRM("EEB","KASSE",name)=IK
	Q
collectKassen()	; "0>>>>" and a ^K200 handle with name=IK of every insurance company
	N H,K S H=$I(^K200),K="" F  S K=$O(^PRM("EEB","KASSE",K)) Q:K=""  S ^K200(H,K)=^PRM("EEB","KASSE",K)
	Q "0>>>>"_H
