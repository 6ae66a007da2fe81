#!/bin/sh
# Stand-in for the checkhost tool, which the installer author ships as the zip resource that
# SystemTestAction unpacks and runs (CheckhostSystemTest): checks the requirement lines of this
# platform on this machine and writes the report that CheckhostTestlet parses.
#
# Usage: checkhost.ksh -req <requirements file> -out <report file> [-rootdir <directory>]
#
# A requirement line is "<platform>: <key> = check(<value>)"; lines of "linux*" and "all" are
# checked, "#" lines skipped. <value> is "<op> <number or version>" (op: >= <= > < =) for
# memsize (MB), diskspace (MB free under -rootdir, else /), nbrcpu and osversion, and a list of
# commands for installed_software. The report holds, after a heading, one section per key:
# its title, a line of dashes, the actual value, a "Check failed" line when the requirement is
# not met, and a blank line. The exit code is 0 once the report is written, 2 on bad arguments.

req= out= rootdir=/
while [ $# -gt 0 ]; do
    case "$1" in
        -req) req=$2; shift ;;
        -out) out=$2; shift ;;
        -rootdir) rootdir=$2; shift ;;
        *) echo "checkhost: unknown option $1" >&2; exit 2 ;;
    esac
    shift
done
if [ -z "$req" ] || [ -z "$out" ] || [ ! -r "$req" ]; then
    echo "usage: checkhost.ksh -req <requirements file> -out <report file> [-rootdir <directory>]" >&2
    exit 2
fi

# compare A OP B: numbers and versions (sort -V order)
compare() {
    if [ "$1" = "$3" ]; then r=0
    elif [ "$(printf '%s\n%s\n' "$1" "$3" | sort -V | head -n 1)" = "$1" ]; then r=-1
    else r=1
    fi
    case "$2" in
        ">=") [ $r -ge 0 ] ;; "<=") [ $r -le 0 ] ;; ">") [ $r -gt 0 ] ;; "<") [ $r -lt 0 ] ;;
        "=") [ $r -eq 0 ] ;; *) false ;;
    esac
}

{
    echo "Checkhost report of $(hostname) on $(date '+%Y-%m-%d %H:%M:%S')"
    echo
    grep -v '^[[:space:]]*#' "$req" | while IFS= read -r line; do
        platform=$(echo "${line%%:*}" | tr -d ' ')
        case "$platform" in linux*|all) ;; *) continue ;; esac
        rest=${line#*:}
        key=$(echo "${rest%%=*}" | tr -d ' ')
        value=$(echo "${rest#*check(}" | sed 's/)[[:space:]]*$//')
        op=${value%% *}
        want=$(echo "${value#"$op"}" | tr -d ' ')
        unit= failed=
        case "$key" in
            memsize) title="Memory size"; unit=" MB"
                actual=$(awk '/^MemTotal:/ { print int($2 / 1024) }' /proc/meminfo) ;;
            diskspace) title="Free disk space"; unit=" MB"
                actual=$(df -Pk "$rootdir" | awk 'NR == 2 { print int($4 / 1024) }') ;;
            nbrcpu) title="Number of CPUs"; actual=$(getconf _NPROCESSORS_ONLN) ;;
            osversion) title="OS version"; actual=$(uname -r | sed 's/[^0-9.].*//') ;;
            installed_software) title="Installed software"; actual= missing=
                for c in $(echo "$value" | tr ',' ' '); do
                    if command -v "$c" >/dev/null 2>&1; then actual="$actual $c"; else missing="$missing $c"; fi
                done
                actual="installed:${actual:- none}"
                [ -z "$missing" ] || failed="not installed:$missing" ;;
            *) title=$key; actual="unknown"; failed="$key is not a check of this checkhost" ;;
        esac
        case "$key" in memsize|diskspace|nbrcpu|osversion)
            compare "$actual" "$op" "$want" || failed="requirement = $op $want$unit" ;;
        esac
        echo "$title"
        echo "$title" | sed 's/./-/g'
        echo "$actual$unit"
        [ -z "$failed" ] || echo "Check failed: $failed"
        echo
    done
} > "$out"
