#!/bin/sh
# Sound device stand-in for machines without a sound card: Debian's PulseAudio with a null sink,
# which plays in real time; record what reaches it with `parec -d null.monitor`.
# Start it, then point Java Sound's default line at it with the line this prints:
#   export PULSE_SERVER=unix:/tmp/null-sound/native
dir=/tmp/null-sound
mkdir -p $dir && chmod 1777 $dir
[ "$(id -u)" = 0 ] && system=--system
pulseaudio $system -n --daemonize=yes --exit-idle-time=-1 --disallow-exit \
	--load="module-native-protocol-unix socket=$dir/native auth-anonymous=1" \
	--load="module-null-sink sink_name=null" >/dev/null 2>&1
echo "export PULSE_SERVER=unix:$dir/native"
