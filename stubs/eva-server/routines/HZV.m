HZV	; Stand-in: the HzV contracts of a patient, ^SD(patient,"HZV",fee schedule)=from^to (yyyymmdd, to empty: open)
	Q
HZVGO(P,D)	; the HzV fee schedules of patient P valid on day D (yyyymmdd, see CONV^DATJUTIL), ";;" between them; "" = no HzV patient
	N G,R,V S (G,R)="" F  S G=$O(^SD(P,"HZV",G)) Q:G=""  S V=^(G) I $P(V,"^")'>D,$P(V,"^",2)=""!($P(V,"^",2)'<D) S R=R_$S(R="":"",1:";;")_G
	Q R
