#!/bin/sh
# Sample merchant script for the payment server's authResult callback, run by CGISelectServlet
# (cgi.authResult.* in conf/select.properties). The callback's parameters come in QUERY_STRING;
# what the script prints after its headers goes back to the payment server inside the reply.
param() {
  printf '%s\n' "$QUERY_STRING" | tr '&' '\n' | sed -n "s/^$1=//p"
}
if [ "$(param transStatus)" = "Y" ]; then
  result="Thank you, your payment for order $(param cartId) has been received."
else
  result="Your order $(param cartId) has not been paid."
fi
printf 'Content-Type: text/html\n\n'
printf '<html><body><p>%s</p></body></html>\n' "$result"
