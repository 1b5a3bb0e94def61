#!/usr/bin/perl
# Guard: every int constant in the hand-written app R.java must equal the id aapt assigned (R.txt).
# usage: check-app-r.pl R.txt path/to/R.java
use strict; use warnings;
my ($rtxt, $rjava) = @ARGV; my (%id, $type, $bad, $n);
open my $t, '<', $rtxt or die "$rtxt: $!";
while (<$t>) { $id{"$1 $2"} = hex($3) if /^int (\w+) (\w+) 0x([0-9a-fA-F]+)\s*$/ }
open my $j, '<', $rjava or die "$rjava: $!";
while (<$j>) {
  $type = $1 if /class\s+(\w+)\s*\{/ && $1 ne 'R';
  while (/int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)/g) {
    my ($name, $val) = ($1, $2); my $have = $val =~ /^0x/ ? hex($val) : $val;
    $n++; my $want = $id{"$type $name"};
    if (!defined $want) { print STDERR "R.java: $type.$name is not an app resource known to aapt\n"; $bad++ }
    elsif ($want != $have) { printf STDERR "R.java: %s.%s = 0x%08x but aapt assigned 0x%08x (pin it in res/values/public.xml)\n", $type, $name, $have, $want; $bad++ }
  }
}
die "check-app-r: $bad mismatch(es)\n" if $bad;
print STDERR "check-app-r: $n hand-written ids match aapt\n";
