// Stand-in for the iTodo REST server (not part of this project and not to be had): serves under
// /api the calls of data/remote/ItodoApi.kt, with the JSON names of data/model, plus GET /api/health.
// Plain Node.js, no packages, data in memory per user (lost on exit), listening on 127.0.0.1 only.
// Start: node stubs/server/itodo-server.js [port]   (port 0 or none → a free port; prints the port)
// Task views, repeat roll-over, habit figures and statistics follow the app's local mode
// (data/local/LocalRepository*.kt, core/LocalRecurrence.kt, core/TaskSort.kt), in the host's time zone.
'use strict';
const http = require('http');
const crypto = require('crypto');

// ── dates (as core/DateUtil.kt) ──
const pad = (n) => String(n).padStart(2, '0');
const dateKey = (ms) => { const d = new Date(ms); return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`; };
function iso(ms) {
  const d = new Date(ms), off = -d.getTimezoneOffset(), a = Math.abs(off);
  const zone = off === 0 ? 'Z' : `${off < 0 ? '-' : '+'}${pad(Math.floor(a / 60))}:${pad(a % 60)}`;
  return `${dateKey(ms)}T${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}${zone}`;
}
const now = () => iso(Date.now());
function parse(s) { // the formats DateUtil.parse accepts; date-only and zone-less "a b" forms are UTC
  if (typeof s !== 'string' || !s.trim()) return null;
  let m;
  if (/^\d{4}-\d\d-\d\d$/.test(s)) return Date.parse(s + 'T00:00:00Z');
  if ((m = /^(\d{4}-\d\d-\d\d)[T ](\d\d:\d\d:\d\d(?:\.\d{3})?) ?(Z|[+-]\d\d:?\d\d)?$/.exec(s))) {
    const zone = m[3] ? m[3].replace(/^([+-]\d\d)(\d\d)$/, '$1:$2') : (s[10] === ' ' ? 'Z' : '');
    const t = Date.parse(`${m[1]}T${m[2]}${zone}`);
    return isNaN(t) ? null : t;
  }
  return null;
}
const startOfDay = (ms) => new Date(ms).setHours(0, 0, 0, 0);
const addDays = (ms, n) => { const d = new Date(startOfDay(ms)); d.setDate(d.getDate() + n); return d.getTime(); };
const addYears = (ms, n) => { const d = new Date(ms); d.setFullYear(d.getFullYear() + n); return d.getTime(); };
const weekday = (ms) => new Date(ms).getDay() + 1; // 1 = Sunday
const isToday = (ms) => ms != null && startOfDay(ms) === startOfDay(Date.now());
const withTimeOf = (day, t) => { const a = new Date(t), d = new Date(startOfDay(day)); d.setHours(a.getHours(), a.getMinutes(), a.getSeconds(), 0); return d.getTime(); };

// ── recurrence (as core/LocalRecurrence.kt with core/HolidayCalendar.kt) ──
const HOLIDAYS = new Set(('2025-01-01 2025-01-28 2025-01-29 2025-01-30 2025-01-31 2025-02-01 2025-02-02 2025-02-03 2025-02-04 ' +
  '2025-04-04 2025-04-05 2025-04-06 2025-05-01 2025-05-02 2025-05-03 2025-05-04 2025-05-05 2025-05-31 2025-06-01 2025-06-02 ' +
  '2025-10-01 2025-10-02 2025-10-03 2025-10-04 2025-10-05 2025-10-06 2025-10-07 2025-10-08 2026-01-01 2026-01-02 2026-01-03 ' +
  '2026-02-15 2026-02-16 2026-02-17 2026-02-18 2026-02-19 2026-02-20 2026-02-21 2026-02-22 2026-02-23 2026-04-04 2026-04-05 ' +
  '2026-04-06 2026-05-01 2026-05-02 2026-05-03 2026-05-04 2026-05-05 2026-06-19 2026-06-20 2026-06-21 2026-09-25 2026-09-26 ' +
  '2026-09-27 2026-10-01 2026-10-02 2026-10-03 2026-10-04 2026-10-05 2026-10-06 2026-10-07').split(' '));
const WORKDAYS = new Set('2025-01-26 2025-02-08 2025-04-27 2025-09-28 2025-10-11 2026-02-14 2026-02-28 2026-04-26 2026-09-20 2026-10-10'.split(' '));
const isHoliday = (ms) => HOLIDAYS.has(dateKey(ms));
const isWorkday = (ms) => WORKDAYS.has(dateKey(ms)) || (!isHoliday(ms) && weekday(ms) % 7 > 1);
function occursOn(rule, mask, due, end, date, fromStart = true) {
  const start = parse(due);
  if (!rule || start == null) return false;
  const e = parse(end);
  if (e != null && startOfDay(date) > startOfDay(e)) return false;
  if (fromStart && startOfDay(date) < startOfDay(start)) return false;
  const a = new Date(start), b = new Date(date);
  switch (rule) {
    case 1: return true;
    case 2: return weekday(date) % 7 > 1;
    case 3: return weekday(date) === weekday(start);
    case 4: return a.getDate() === b.getDate();
    case 5: return a.getMonth() === b.getMonth() && a.getDate() === b.getDate();
    case 6: return isHoliday(date);
    case 7: return isWorkday(date);
    case 8: return ((mask & 0x80) && isHoliday(date)) || ((mask & 0x100) && isWorkday(date)) || (mask & (1 << (weekday(date) - 1))) !== 0;
    default: return false;
  }
}
function nextOccurrence(rule, mask, due, end) {
  const start = parse(due);
  if (start == null) return null;
  const limit = parse(end) ?? addYears(startOfDay(start), 5);
  for (let c = addDays(start, 1); startOfDay(c) <= startOfDay(limit); c = addDays(c, 1)) {
    if (occursOn(rule, mask, due, end, c)) return withTimeOf(c, start);
  }
  return null;
}
function previousOccurrence(rule, mask, due) { // days before the due date count here, or none ever would
  const start = parse(due);
  if (start == null) return null;
  const floor = addYears(startOfDay(start), -5);
  for (let c = addDays(start, -1); startOfDay(c) >= floor; c = addDays(c, -1)) {
    if (occursOn(rule, mask, due, null, c, false)) return withTimeOf(c, start);
  }
  return null;
}

// ── store ──
const users = new Map();  // email → user
const tokens = new Map(); // token → user
class Fail extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const need = (v, msg) => { if (v === undefined || v === null || String(v).trim() === '') throw new Fail(422, msg); return v; };
const find = (arr, id, what) => arr.find((x) => x.id === id) || (() => { throw new Fail(404, `${what}不存在`); })();
const drop = (arr, id, what) => arr.splice(arr.indexOf(find(arr, id, what)), 1);
const id = () => crypto.randomUUID();
const session = (u) => { const t = crypto.randomBytes(24).toString('hex'); tokens.set(t, u); return { token: t, user: userJson(u) }; };
const userJson = (u) => ({ id: u.id, email: u.email, name: u.name, created_at: u.created_at });

// ── tasks ──
function taskJson(u, t) {
  const list = u.lists.find((l) => l.id === t.list_id);
  const { tag_ids, ...rest } = t;
  return { ...rest, is_inbox: t.list_id == null, is_trashed: false, list_name: list ? list.name : null,
    tags: u.tags.filter((g) => tag_ids.includes(g.id)), subtasks: [] };
}
function compareTasks(a, b) { // core/TaskSort.kt
  if (a.is_completed !== b.is_completed) return a.is_completed ? 1 : -1;
  const pa = a.position ?? Infinity, pb = b.position ?? Infinity;
  if (pa !== pb) return pa - pb;
  const w = (p) => (p === 0 ? -1 : p);
  if (w(a.priority) !== w(b.priority)) return w(b.priority) - w(a.priority);
  const da = parse(a.due_date), db = parse(b.due_date);
  if (da != null || db != null) {
    if (da == null) return 1;
    if (db == null) return -1;
    if (da !== db) return da - db;
  }
  return (parse(b.created_at) ?? 0) - (parse(a.created_at) ?? 0);
}
function listTasks(u, q) {
  const open = (t) => !t.is_completed, at = Date.now();
  const filter = q.list_id ? (t) => t.list_id === q.list_id && open(t)
    : q.tag_id ? (t) => t.tag_ids.includes(q.tag_id)
    : { inbox: (t) => t.list_id == null && open(t), completed: (t) => t.is_completed, active: open,
        custom_list: open, overdue: (t) => open(t) && !(t.repeat === 5) && (parse(t.due_date) ?? Infinity) < at }[q.view] || (() => true);
  return u.tasks.filter(filter).sort(compareTasks).map((t) => taskJson(u, t));
}
function taskFields(u, b) { // a field left out of the body takes its default (the app omits defaults)
  const tagIds = (b.tag_ids || []).map((x) => (u.tags.find((g) => g.id === x || g.name === x) || {}).id).filter(Boolean);
  return { title: need(b.title, '标题不能为空'), description: b.description ?? null, due_date: b.due_date ?? null,
    priority: b.priority ?? 0, list_id: b.list_id || null, tag_ids: [...new Set(tagIds)], reminder_type: b.reminder_type ?? 0,
    repeat: b.repeat ?? 0, repeat_weekdays: b.repeat_weekdays ?? 0, repeat_end_date: b.repeat_end_date ?? null };
}
function setCompleted(t, done) {
  if (done === undefined || done === null) return;
  t.completed_at = done ? t.completed_at || now() : null;
  t.is_completed = !!done;
}
function toggleTask(t) { // LocalRepository.toggleTask
  t.updated_at = now();
  if (t.is_completed) {
    const prev = t.repeat ? previousOccurrence(t.repeat, t.repeat_weekdays, t.due_date) : null;
    if (prev != null) t.due_date = iso(prev);
    t.is_completed = false; t.completed_at = null;
    return;
  }
  const next = t.repeat && t.due_date ? nextOccurrence(t.repeat, t.repeat_weekdays, t.due_date, t.repeat_end_date) : null;
  if (next != null) {
    t.due_date = iso(next);
    t.recur_count = (t.recur_count || 0) + 1;
    t.completed_count = (t.completed_count || 0) + 1;
  } else setCompleted(t, true);
}

// ── habits ──
function habitJson(h, logs = Object.keys(h.logs)) {
  const dates = new Set(logs), today = dateKey(Date.now()), weekStart = dateKey(addDays(Date.now(), -6));
  let day = dates.has(today) ? Date.now() : addDays(Date.now(), -1), streak = 0;
  for (; dates.has(dateKey(day)); day = addDays(day, -1)) streak++;
  const week = logs.filter((d) => d >= weekStart).sort();
  const { logs: _, created_at, updated_at, ...rest } = h;
  return { ...rest, done_today: dates.has(today), streak, this_week_count: week.length, week_logs: week,
    monthly_data: Object.fromEntries(logs.map((d) => [d, true])) };
}
function habitFields(b, old) {
  const blank = (v) => v === undefined || v === null || v === '';
  return { name: need(b.name, '名称不能为空'), frequency: b.frequency || 'daily', target_days: b.target_days ?? 7,
    habit_type: b.habit_type || 'build', note: b.note ?? null,
    color: blank(b.color) ? (old ? old.color : null) : b.color, icon: blank(b.icon) ? (old && old.icon) || '🌱' : b.icon,
    reminder_type: b.reminder_type ?? 0, reminder_time: b.reminder_time ?? null, weekdays: b.weekdays ?? null };
}
function toggleLog(h, date) {
  if (date in h.logs) delete h.logs[date]; else h.logs[date] = now();
  h.updated_at = now();
  return habitJson(h);
}

// ── statistics (LocalRepository.statistics) ──
function statistics(u) {
  const all = u.tasks, at = Date.now(), done = all.filter((t) => t.is_completed), open = all.filter((t) => !t.is_completed);
  const rate = (c, n) => (n ? Math.round((c / n) * 1000) / 10 : 0);
  const byPriority = {};
  open.forEach((t) => { byPriority[t.priority] = (byPriority[t.priority] || 0) + 1; });
  const onDay = (s, key) => s != null && parse(s) != null && dateKey(parse(s)) === key;
  return {
    total: all.length, completed: done.length, active: all.length - done.length,
    overdue: open.filter((t) => (parse(t.due_date) ?? Infinity) < at).length,
    due_today: open.filter((t) => isToday(parse(t.due_date))).length,
    created_today: all.filter((t) => isToday(parse(t.created_at))).length,
    completed_today: all.filter((t) => isToday(parse(t.completed_at))).length,
    completion_rate: rate(done.length, all.length), by_priority: byPriority,
    last_7_days: [6, 5, 4, 3, 2, 1, 0].map((back) => {
      const key = dateKey(addDays(at, -back));
      return { date: key, created_count: all.filter((t) => onDay(t.created_at, key)).length,
        completed_count: all.filter((t) => onDay(t.completed_at, key)).length };
    }),
    by_list: u.lists.map((l) => {
      const lt = all.filter((t) => t.list_id === l.id), c = lt.filter((t) => t.is_completed).length;
      return lt.length ? { id: l.id, name: l.name, icon: l.icon, total: lt.length, completed: c, completion_rate: rate(c, lt.length) } : null;
    }).filter(Boolean),
  };
}

// ── courses / semesters ──
const courseFields = (b) => ({ name: need(b.name, '名称不能为空'), day_of_week: b.day_of_week ?? 1,
  start_time: b.start_time ?? '', end_time: b.end_time ?? '', location: b.location ?? null, teacher: b.teacher ?? null,
  color: b.color ?? null, semester_id: b.semester_id ?? null });
const byName = (a, b) => (a.name < b.name ? -1 : a.name > b.name ? 1 : 0);

// ── routes: [method, path pattern, handler(user, body, query, ...pathParams)] ──
const routes = [
  ['GET', 'tasks', (u, b, q) => listTasks(u, q)],
  ['POST', 'tasks', (u, b) => {
    const f = b.task || {}, t = { id: id(), ...taskFields(u, f), is_completed: false, position: u.tasks.length,
      recur_count: 0, completed_count: 0, completed_at: null, created_at: now(), updated_at: now() };
    setCompleted(t, f.is_completed);
    u.tasks.push(t);
    return taskJson(u, t);
  }],
  ['PUT', 'tasks/:id', (u, b, q, tid) => {
    const t = find(u.tasks, tid, '任务'), f = b.task || {};
    Object.assign(t, taskFields(u, f), { updated_at: now() });
    setCompleted(t, f.is_completed);
    return taskJson(u, t);
  }],
  ['DELETE', 'tasks/:id', (u, b, q, tid) => { drop(u.tasks, tid, '任务'); return {}; }],
  ['PATCH', 'tasks/:id/toggle', (u, b, q, tid) => { const t = find(u.tasks, tid, '任务'); toggleTask(t); return { task: taskJson(u, t) }; }],
  ['GET', 'task_lists', (u) => [...u.lists].sort((a, b) => a.position - b.position || byName(a, b))
    .map((l) => ({ ...l, tasks_count: u.tasks.filter((t) => t.list_id === l.id && !t.is_completed).length }))],
  ['POST', 'task_lists', (u, b) => {
    const f = b.taskList || {}, l = { id: id(), name: need(f.name, '名称不能为空'), icon: f.icon ?? null, color: f.color ?? null, position: u.lists.length };
    u.lists.push(l);
    return { ...l, tasks_count: 0 };
  }],
  ['DELETE', 'task_lists/:id', (u, b, q, lid) => { drop(u.lists, lid, '清单'); u.tasks = u.tasks.filter((t) => t.list_id !== lid); return {}; }],
  ['GET', 'tags', (u, b, q) => [...u.tags].sort(byName).map((g) => (q.with_task_count === 'true'
    ? { ...g, task_count: u.tasks.filter((t) => t.tag_ids.includes(g.id)).length } : g))],
  ['POST', 'tags', (u, b) => {
    const f = b.tag || {}, name = need(f.name, '名称不能为空');
    if (u.tags.some((g) => g.name === name)) throw new Fail(422, '标签已存在');
    const g = { id: id(), name, color: f.color ?? null };
    u.tags.push(g);
    return g;
  }],
  ['DELETE', 'tags/:id', (u, b, q, gid) => { drop(u.tags, gid, '标签'); u.tasks.forEach((t) => { t.tag_ids = t.tag_ids.filter((x) => x !== gid); }); return {}; }],
  ['GET', 'statistics', (u) => statistics(u)],
  ['GET', 'habits', (u) => [...u.habits].sort(byName).map((h) => habitJson(h))],
  ['POST', 'habits', (u, b) => {
    const h = { id: id(), ...habitFields(b.habit || {}), position: u.habits.length, logs: {}, created_at: now(), updated_at: now() };
    u.habits.push(h);
    return habitJson(h);
  }],
  ['PUT', 'habits/:id', (u, b, q, hid) => { const h = find(u.habits, hid, '习惯'); Object.assign(h, habitFields(b.habit || {}, h), { updated_at: now() }); return habitJson(h); }],
  ['DELETE', 'habits/:id', (u, b, q, hid) => { drop(u.habits, hid, '习惯'); return {}; }],
  ['POST', 'habits/:id/toggle', (u, b, q, hid) => toggleLog(find(u.habits, hid, '习惯'), dateKey(Date.now()))],
  ['POST', 'habits/:id/catch_up', (u, b, q, hid) => { // any past day, today included
    const h = find(u.habits, hid, '习惯'), k = String(b.date ?? '').slice(0, 10), t = parse(k);
    if (t == null || new Date(t).toISOString().slice(0, 10) !== k) throw new Fail(422, '日期格式无效');
    if (k > dateKey(Date.now())) throw new Fail(422, '不能为未来日期打卡');
    return toggleLog(h, k);
  }],
  ['GET', 'habits/:id', (u, b, q, hid) => { // the latest 30 logs, as LocalRepository.getHabit
    const h = find(u.habits, hid, '习惯'), dates = Object.keys(h.logs).sort().reverse().slice(0, 30);
    return { habit: habitJson(h, dates), logs: dates.map((d) => ({ date: d, completed: true, completed_at: h.logs[d] })),
      monthly_data: Object.fromEntries(dates.map((d) => [d, true])) };
  }],
  ['GET', 'semesters', (u) => [...u.semesters].sort((a, b) => String(a.start_date).localeCompare(String(b.start_date)))],
  ['POST', 'semesters', (u, b) => {
    const f = b.semester || {}, s = { id: id(), name: need(f.name, '名称不能为空'), start_date: f.start_date ?? null, end_date: f.end_date ?? null };
    u.semesters.push(s);
    return s;
  }],
  ['DELETE', 'semesters/:id', (u, b, q, sid) => { drop(u.semesters, sid, '学期'); return {}; }],
  ['GET', 'courses', (u) => [...u.courses].sort(byName)],
  ['POST', 'courses', (u, b) => { const c = { id: id(), ...courseFields(b.course || {}) }; u.courses.push(c); return c; }],
  ['PUT', 'courses/:id', (u, b, q, cid) => Object.assign(find(u.courses, cid, '课程'), courseFields(b.course || {}))],
  ['DELETE', 'courses/:id', (u, b, q, cid) => { drop(u.courses, cid, '课程'); return {}; }],
].map(([method, path, fn]) => [method, new RegExp(`^${path.replace(/:id/g, '([^/]+)')}$`), fn]);

function handle(method, path, query, headers, body) {
  if (method === 'GET' && path === 'health') return { status: 'ok', time: now() };
  if (method === 'POST' && path === 'auth/register') {
    const email = String(need(body.email, '邮箱不能为空')).trim().toLowerCase();
    need(body.password, '密码不能为空');
    if (body.password_confirmation !== undefined && body.password_confirmation !== body.password) throw new Fail(422, '两次输入的密码不一致');
    if (users.has(email)) throw new Fail(422, '该邮箱已注册');
    const u = { id: id(), email, name: email.split('@')[0], password: body.password, created_at: now(),
      tasks: [], lists: [], tags: [], habits: [], courses: [], semesters: [] };
    users.set(email, u);
    return session(u);
  }
  if (method === 'POST' && path === 'auth/login') { // wrong password is 422, not 401: the app maps 401 to 登录已失效
    const u = users.get(String(body.email ?? '').trim().toLowerCase());
    if (!u || u.password !== body.password) throw new Fail(422, '邮箱或密码错误');
    return session(u);
  }
  const auth = /^Bearer (.+)$/.exec(headers.authorization || '');
  const u = auth && tokens.get(auth[1]);
  if (!u) throw new Fail(401, '未登录或登录已过期');
  if (method === 'GET' && path === 'auth/me') return { user: userJson(u) };
  for (const [m, re, fn] of routes) {
    const hit = re.exec(path);
    if (hit && m === method) return fn(u, body, query, ...hit.slice(1).map(decodeURIComponent));
  }
  throw new Fail(404, `未找到 ${method} /api/${path}`);
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let status = 200, out;
    try {
      const url = new URL(req.url, 'http://localhost');
      if (!url.pathname.startsWith('/api/')) throw new Fail(404, '未找到');
      let body = {};
      try { body = raw ? JSON.parse(raw) : {}; } catch (e) { throw new Fail(400, '请求体不是有效的 JSON'); }
      out = handle(req.method, url.pathname.slice(5).replace(/\/+$/, ''), Object.fromEntries(url.searchParams), req.headers, body || {});
    } catch (e) {
      status = e.status || 500;
      out = { error: e.status ? e.message : `服务器错误：${e.message}` };
    }
    const text = JSON.stringify(out);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  });
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log(`listening on 127.0.0.1:${server.address().port}`));
