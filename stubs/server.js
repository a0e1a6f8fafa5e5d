// Stand-in for the app's server, which can't be had: the video API (HTTP, form posts to /api/<call>)
// and the IM server (socket.io), on the one port in the app's settings. Data: data.json, kept in memory.
const fs = require('fs');
const http = require('http');
const { Server } = require('socket.io');

const settings = fs.readFileSync(__dirname + '/../src/main/res/values/strings.xml', 'utf8');
const port = Number(settings.match(/name="server_port"[^>]*>(\d+)</)[1]);
const db = JSON.parse(fs.readFileSync(__dirname + '/data.json', 'utf8'));
const PAGE_SIZE = 3;
const messages = [];

const findUser = (uid, token) => db.users.find(u => u.uid === String(uid) && u.token === token);
const inClass = (v, classId) => !classId || classId === '-1' || v.classid === classId;
// Videos are kept newest first.
const page = (list, p) => list.slice((Number(p || 1) - 1) * PAGE_SIZE, Number(p || 1) * PAGE_SIZE);

const api = {
  home: (user, q) => page(db.videos.filter(v => inClass(v, q.classId)), q.p),
  attention: (user, q) => page(db.videos.filter(v => user.follows.includes(v.uid) && inClass(v, q.classId)), q.p),
  classes: () => db.classes,
  publish: (user, q) => {
    if (!q.title) return { code: 1001, msg: '标题不能为空' };
    const id = String(Math.max(...db.videos.map(v => Number(v.id))) + 1);
    db.videos.unshift({ id, uid: user.uid, title: q.title, href: q.videoPath || '' });
    return [];
  },
};

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => { body += chunk; });
  req.on('end', () => {
    const q = Object.fromEntries(new URLSearchParams(body));
    const call = api[req.url.replace(/^\/api\//, '')];
    const user = findUser(q.uid, q.token);
    let out;
    if (!call) out = { code: 404, msg: '没有这个接口' };
    else if (!user) out = { code: 700, msg: '登录信息无效' };
    else {
      const result = call(user, q);
      out = Array.isArray(result) ? { code: 0, msg: '', info: result } : result;
    }
    res.setHeader('Content-Type', 'application/json; charset=utf-8');
    res.end(JSON.stringify({ info: [], ...out }));
  });
});

// The Android client sends its JSON objects as JSON text.
const parse = data => (typeof data === 'string' ? JSON.parse(data) : data);
const now = () => Math.floor(Date.now() / 1000);
const push = (target, method, ct) => target.emit('broadcastingListen', [JSON.stringify({ msg: [{ _method_: method, ct }] })]);

const io = new Server(server);
io.on('connection', socket => {
  socket.on('conn', data => {
    data = parse(data);
    if (!findUser(data.uid, data.token)) return socket.disconnect(true);
    socket.data.uid = String(data.uid);
    socket.join(socket.data.uid);
    socket.emit('conn', { uid: socket.data.uid });
  });
  socket.on('sendIMMessage', data => {
    data = parse(data);
    if (!socket.data.uid) return;
    const message = { from: socket.data.uid, to: String(data.to_uid), data: parse(data.message_data), time: now() };
    messages.push(message);
    push(io.to(message.to), 'ReceiveIMMessage', message);
    push(socket, 'SendIMMessageSuccess', message);
  });
  socket.on('getIMHistory', data => {
    data = parse(data);
    const me = socket.data.uid;
    const other = String(data.other_uid);
    if (!me) return;
    const between = messages.filter(m => (m.from === me && m.to === other) || (m.from === other && m.to === me));
    push(socket, 'IMHistory', { messages: between.slice(Math.max(0, between.length - Number(data.count))) });
  });
  socket.on('sendGroupMessage', data => {
    data = parse(data);
    if (!socket.data.uid) return;
    socket.broadcast.emit('receiveGroupMessage', { content: JSON.stringify({ uid: socket.data.uid, text: data.content }), time: now() });
  });
});

server.listen(port, '127.0.0.1', () => console.log('stub server on 127.0.0.1:' + port));
