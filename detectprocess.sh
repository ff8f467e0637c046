#!/bin/sh
# Called with absolute paths: prints each one that a running process was started from, and exits 1
# when there is one, else 0. A process counts when one of its arguments, its program path
# included, is the path. This script and its children (ps, awk) are left out.
ps -e -o pid= -o ppid= -o args= | awk -v self="$$" '
	BEGIN {
		for (i = 1; i < ARGC; i++) { path[i] = ARGV[i]; wanted[ARGV[i]] = 1; delete ARGV[i] }
		n = ARGC - 1
	}
	$1 != self && $2 != self {
		for (f = 3; f <= NF; f++) if ($f in wanted) running[$f] = 1
	}
	END {
		rc = 0
		for (i = 1; i <= n; i++) if (path[i] in running) { print path[i]; rc = 1 }
		exit rc
	}' "$@"
