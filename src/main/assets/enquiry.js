/*
 * The one script of webutil.html and pnr.html. The screens call these functions through
 * "javascript:" URLs, passing JavaScript string literals or null (some pass the text "null").
 *
 * Plain ES3 for old WebViews: var only, no trim/forEach, and the Java object is reached as
 * window['interface'], since "interface" is a reserved word there. A function called from a
 * "javascript:" URL must not return a value: a URL that yields a string replaces the page with it.
 */
var FAILED = 'Could not reach the server. Please try again later.';
var UPGRADE_URL = 'http://www.indianrail.gov.in/cgi_bin/inet_upgrade_cgi.cgi';
var heading = '';  // set by setTrainNo and the like, shown above the next result
var upgradeAsked = 0;  // number of the latest upgrade request; older answers are dropped

// ---- helpers

function none(v) { return v === null || v === undefined || v === 'null'; }

function esc(s) {
  return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function strip(s) { return String(s).replace(/^\s+|\s+$/g, ''); }

/** The Java interface object if it has the given method (not every screen registers one). */
function app(method) {
  var a = window['interface'];
  return a && a[method] ? a : null;
}

function area() { return document.getElementById('result'); }

/** Puts trusted markup into the result area, under the stored heading. */
function render(html) {
  area().innerHTML = (heading ? '<h2>' + esc(heading) + '</h2>' : '') + html;
}

function message(text) { render('<p class="msg">' + esc(text) + '</p>'); }

function setHeading(text) {
  heading = none(text) ? '' : strip(text);
  render('');
}

function byClass(root, tag, cls) {
  var all = root.getElementsByTagName(tag), out = [], re = new RegExp('(^|\\s)' + cls + '(\\s|$)');
  for (var i = 0; i < all.length; i++) {
    if (re.test(all[i].className)) out.push(all[i]);
  }
  return out;
}

function text(el) { return el ? strip(el.textContent || el.innerText || '') : ''; }

function parse(json) {
  if (none(json)) return null;
  if (typeof json != 'string') return json;
  try { return window.JSON ? JSON.parse(json) : eval('(' + json + ')'); } catch (e) { return null; }
}

/** "2024-05-01T07:05:00+0530" or "07:05" -> "07:05"; nothing -> "-". */
function hhmm(t) {
  if (none(t) || t === '') return '-';
  var m = /T(\d\d:\d\d)/.exec(t) || /^(\d\d?:\d\d)/.exec(t);
  return m ? m[1] : String(t);
}

function minutes(v) { return none(v) || v === '' ? '-' : String(v); }

function table(head, rows) {
  return '<table><tr><th>' + head.join('</th><th>') + '</th></tr>' + rows.join('') + '</table>';
}

function row(cells) { return '<tr><td>' + cells.join('</td><td>') + '</td></tr>'; }

// ---- links made after a result is shown

/** Every .trn element opens that train's schedule, where the screen can. */
function linkTrains(root) {
  if (!app('GetTrainSchedule')) return;
  var els = byClass(root, '*', 'trn');
  for (var i = 0; i < els.length; i++) trainLink(els[i], text(els[i]));
}

function trainLink(el, no) {
  el.innerHTML = '<a href="#">' + esc(no) + '</a>';
  el.firstChild.onclick = function () { app('GetTrainSchedule').GetTrainSchedule(no); return false; };
}

/** Every tr.stn row hands its name and code back to the screen. */
function linkStations(root) {
  var rows = byClass(root, 'tr', 'stn');
  for (var i = 0; i < rows.length; i++) stationPick(rows[i]);
}

function stationPick(tr) {
  var name = text(byClass(tr, 'td', 'name')[0]), code = text(byClass(tr, 'td', 'code')[0]);
  tr.className += ' tap';
  tr.onclick = function () {
    var a = app('returnStationCode');
    if (a) a.returnStationCode(name, code);
  };
}

function statusLink(a, no, date) {
  a.onclick = function () { app('GetTrainStatus').GetTrainStatus(no, date); return false; };
}

/** Shows an answer of the cgi pages, or the failure line for null. */
function showCgi(html) {
  if (none(html)) { message(FAILED); return; }
  render('<div class="answer">' + html + '</div>');
  linkTrains(area());
  linkStations(area());
}

// ---- the calls of the screens

function showPnr(html) { showCgi(html); }
function showFare(html) { showCgi(html); }
function showAvailability(html) { showCgi(html); }
function showVacantSeats(html) { showCgi(html); }
function showSchedule(html) { showCgi(html); }
function showTrains(html) { showCgi(html); }
function showStationCode(html) { showCgi(html); }
function showStatus(html) { showCgi(html); }

function showSA(html, src, dest) {
  if (!none(src) && !none(dest)) heading = src + ' to ' + dest;
  showCgi(html);
}

function getPNR(pnr) { setHeading('PNR ' + pnr); }
function setTrainNo(no) { setHeading('Train ' + no); }
function setStationCode(code) { setHeading('Station ' + String(code).toUpperCase()); }
function setStation(name) { setHeading(name); }
function changeMessage(text) { message(text); }

/** Hands the shown PNR status to the screen, which mails it. */
function getPNRStatus() {
  var a = app('SendEmail');
  if (a) a.SendEmail(area().innerHTML);
}

/** stations: the Schedule JSON; updates: station_updates (or the whole LocationFullStatus answer). */
function showRunningStatus(stations, updates, trainNo) {
  heading = none(trainNo) ? '' : 'Train ' + trainNo;
  stations = parse(stations);
  updates = parse(updates);
  if (updates && !(updates instanceof Array) && updates.station_updates) updates = updates.station_updates;
  if (updates instanceof Array && updates.length && updates[0].station_updates) updates = updates[0].station_updates;
  if (!(stations instanceof Array) || !(updates instanceof Array)) { message(FAILED); return; }
  var seen = {}, rows = [], i, s, u;
  for (i = 0; i < updates.length; i++) seen[updates[i].station_code] = updates[i];
  for (i = 0; i < stations.length; i++) {
    s = stations[i];
    u = seen[s.station_code] || {};
    rows.push(row([esc(s.station_code), esc(s.station_name), hhmm(s.sta), hhmm(s.std),
      hhmm(u.ata), hhmm(u.atd), esc(minutes(u.arrival_delay)), esc(minutes(u.departure_delay))]));
  }
  render(table(['Code', 'Station', 'Sch. arr.', 'Sch. dep.', 'Arrived', 'Departed', 'Arr. delay (min)',
    'Dep. delay (min)'], rows) + (updates.length ? '' : '<p class="msg">No reports from this run yet.</p>'));
}

/** json: [{train_number, train_name, scheduled_arrival, scheduled_departure, start_dates}], or "null". */
function showArrivalDeparture(code, query, hours, json) {
  var place = none(query) || strip(query) === '' ? code : query + ' (' + code + ')';
  heading = 'Trains at ' + place + ' in the next ' + hours + ' hours';
  var list = parse(json), canStatus = app('GetTrainStatus'), rows = [], i, t;
  if (!(list instanceof Array)) { message(FAILED); return; }
  if (!list.length) { message('No trains due in the next ' + hours + ' hours'); return; }
  for (i = 0; i < list.length; i++) {
    t = list[i];
    rows.push(row(['<span class="trn">' + esc(t.train_number) + '</span>', esc(t.train_name),
      hhmm(t.scheduled_arrival), hhmm(t.scheduled_departure),
      canStatus ? '<a href="#" class="rs">Running status</a>' : '']));
  }
  render(table(['Train', 'Name', 'Arrival', 'Departure', ''], rows));
  linkTrains(area());
  var links = byClass(area(), 'a', 'rs');
  for (i = 0; i < links.length; i++) statusLink(links[i], String(list[i].train_number), startDate(list[i].start_dates));
}

/** "yyyy-MM-dd" of a start_dates value (a date string or a list of them); today if there is none. */
function startDate(d) {
  if (d instanceof Array) d = d[0];
  if (!none(d) && d !== '') return String(d).substring(0, 10);
  var now = new Date(), m = now.getMonth() + 1, day = now.getDate();
  return now.getFullYear() + '-' + (m < 10 ? '0' : '') + m + '-' + (day < 10 ? '0' : '') + day;
}

/** Asks the server for the seat upgrade list and shows it (or the failure line). */
function getUpgradeList(trainNo, day, month) {
  var n = ++upgradeAsked, x, done = false;
  heading = 'Seat upgrades: train ' + trainNo + ' on ' + day + '/' + month;
  message('Please wait...');
  function finish(html) {
    if (done) return;
    done = true;
    if (n == upgradeAsked) showCgi(html);
  }
  try {
    x = new XMLHttpRequest();
    x.open('GET', UPGRADE_URL + '?lccp_trnno=' + encodeURIComponent(trainNo) + '&lccp_day=' +
      encodeURIComponent(day) + '&lccp_month=' + encodeURIComponent(month), true);
    x.onreadystatechange = function () {
      if (x.readyState == 4) finish(x.status == 200 ? x.responseText : null);
    };
    x.send(null);
    setTimeout(function () { if (!done) { finish(null); x.abort(); } }, 20000);
  } catch (e) {
    finish(null);
  }
}

/** StatusResult: shows what is being asked; the answer comes through parseEventData/showStatus. */
function getRunningStatus(trainNo, date) {
  heading = 'Running status of train ' + trainNo + ' on ' + date;
  message('Please wait...');
}

/** StatusResult: posts the form fields of the first answer back, or shows that answer. */
function parseEventData(html) {
  var a = app('PostData'), ev = formField(html, '__EVENTVALIDATION'), vs = formField(html, '__VIEWSTATE');
  if (a && ev !== null && vs !== null) a.PostData(encodeURIComponent(ev), encodeURIComponent(vs));
  else showCgi(html);
}

function formField(html, name) {
  if (none(html)) return null;
  var tag = new RegExp('<input[^>]*name="' + name + '"[^>]*>', 'i').exec(html);
  var value = tag && /value="([^"]*)"/i.exec(tag[0]);
  return value ? value[1] : null;
}
