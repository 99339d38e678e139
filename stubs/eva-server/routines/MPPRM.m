MPPRM	; Stand-in: parameters of the Marcumar pass in ^PRM("MPASS",...)
	Q
DEFAULT()	; sets the parameters that are not set yet: Quick/INR lab names, messages in the status line (FEHLER),
	; A4 (FORMAT), no automatic filing (AUTO), all pages (ONLYFP), one entry per row (INSERT)
	N P,I F I="QUICK=Quick","INR=INR","FEHLER=N","FORMAT=N","AUTO=N","ONLYFP=N","INSERT=Z" S P=$P(I,"=") S:'$D(^PRM("MPASS",P)) ^PRM("MPASS",P)=$P(I,"=",2)
	Q 1
