#!/usr/bin/env python3
# A plain stand-in for the teller cash machine, not the machine: an XML-RPC server on
# 127.0.0.1 that answers the calls WithdrawalService and DepositService make, pays out
# and counts amounts in notes, and queues the events the services poll for.
# Usage: python3 stubs/cash_device.py [port]   (default 8081, as in application.properties)
import queue
import re
import sys
import threading
import uuid
from socketserver import ThreadingMixIn
from xmlrpc.client import Fault
from xmlrpc.server import SimpleXMLRPCServer

NOTES = [500, 200, 100, 50, 20, 10, 5]
sessions = {}
lock = threading.Lock()


class Server(ThreadingMixIn, SimpleXMLRPCServer):
	daemon_threads = True


def queue_event(name, currency, notes):
	with lock:
		for session, events in sessions.items():
			fields = [session, currency] + ["%d\\%s\\note\\%d" % (n, currency, q) for n, q in notes]
			events.put((name, "|".join(fields)))


def count(cents):
	"""Splits an amount in cents, a plain decimal number, into (nominal, quantity) pairs, largest first, and the rest."""
	if not re.fullmatch(r"[0-9]+(\.[0-9]+)?", cents):
		raise Fault(2, "Amount %s is not a plain number of cents" % cents)
	rest = int(round(float(cents)))
	notes = []
	for nominal in NOTES:
		quantity, rest = divmod(rest, nominal * 100)
		if quantity:
			notes.append((nominal, quantity))
	return notes, rest


def connect():
	session = uuid.uuid4().hex
	with lock:
		sessions[session] = queue.Queue()
	return [session]


def set_side(*args):
	return 0


def withdrawal(user, amount, currency, *rest):
	notes, left = count(amount)
	if left:
		raise Fault(1, "Amount %s cannot be paid out in notes" % amount)
	queue_event("BALANCING_WITHDRAWAL", currency, notes)
	queue_event("TRANSACTION_END", currency, [])
	return 0


deposit_currency = ""


def deposit(user, amount, currency, *rest):
	global deposit_currency
	notes, left = count(amount)
	if left:
		queue_event("INPUT_REFUSE_CATEGORY_2", currency, [])
	deposit_currency = currency
	queue_event("BALANCING_DEPOSIT", currency, notes)
	return 0


def deposit_action(x, user, action, *rest):
	if action == "OK_AND_DISPENSE":
		queue_event("BALANCING_WITHDRAWAL", deposit_currency, [])
		queue_event("TRANSACTION_END", deposit_currency, [])
	return 0


def next_event(session):
	try:
		return list(sessions[session].get(timeout=1))
	except (KeyError, queue.Empty):
		return ["", ""]


if __name__ == "__main__":
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
	server = Server(("127.0.0.1", port), logRequests=False)
	server.register_function(connect, "pllapi.Connect")
	server.register_function(set_side, "pllapi.CDM_SetSide")
	server.register_function(withdrawal, "pllapi.CDM_Withdrawal")
	server.register_function(deposit, "pllapi.CDM_Deposit")
	server.register_function(deposit_action, "pllapi.CDM_DepositAction")
	server.register_function(next_event, "proakt.GetNextEvent")
	print("cash machine stand-in on 127.0.0.1:%d" % port, flush=True)
	server.serve_forever()
