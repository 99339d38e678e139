TILOG	; Stand-in: log of the TI modules in ^TILOG(n)="$H^level^module^uci^system^text"
	Q
LOG(L,M,U,S,T)	N I S I=$I(^TILOG) S ^TILOG(I)=$H_"^"_L_"^"_M_"^"_U_"^"_S_"^"_T
	Q
