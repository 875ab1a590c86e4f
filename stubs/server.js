// Stand-in for the shop's servers (merchant.shop.example, api.shop.example, shop-api.example
// and io.shop.example): one HTTPS server on 127.0.0.1 with socket.io, answering every endpoint
// the app calls from data.json, and keeping what it is sent in memory.
// Replies are {"code":0,"data":{...}}, or {"code":n,"msg":"..."} on a refusal.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const uploads = new Map();   // file name -> {type, bytes}
const carts = new Map();     // "userId:shopId" -> Map(itemId -> quantity)
let nextUserId = 1000;

const ok = (d) => ({ code: 0, data: d || {} });
const refuse = (code, msg) => ({ code, msg });
const shopOf = (id) => data.shops.find((s) => s.id === Number(id));
const md5 = (s) => crypto.createHash('md5').update(s, 'utf8').digest('hex');

function compareVersions(a, b) {
  const pa = a.split('.').map(Number), pb = b.split('.').map(Number);
  for (let i = 0; i < Math.max(pa.length, pb.length); i++) {
    const d = (pa[i] || 0) - (pb[i] || 0);
    if (d !== 0) return d;
  }
  return 0;
}

// The user named by the auth parameters that AuthHelper.getAuthUrl adds, if they match.
function authUser(query) {
  return data.users.find((u) => String(u.id) === query.get('userId') && u.token === query.get('userToken'));
}

function counts(shopId) {
  const orders = data.orders.filter((o) => o.shopId === shopId);
  return {
    paidOrderCount: orders.filter((o) => o.status === 'paid').length,
    confirmedOrderCount: orders.filter((o) => o.status === 'confirmed').length,
    unreadRefundCount: orders.filter((o) => o.status === 'refund' && !o.refundRead).length,
    unreadReservationCount: data.reservations.filter((r) => r.shopId === shopId && !r.read).length,
    unreadInquiryCount: data.inquiries.filter((q) => q.shopId === shopId && !q.read).length,
    unpaidInstorePaymentCount: data.instorePayments.filter((p) => p.shopId === shopId && p.status === 'unpaid').length,
  };
}

function cartOf(user, shopId) {
  const key = `${user.id}:${shopId}`;
  if (!carts.has(key)) carts.set(key, new Map());
  return carts.get(key);
}

function cartAmount(cart) {
  let total = 0;
  for (const [itemId, quantity] of cart) {
    const item = data.items.find((i) => i.id === itemId);
    if (item) total += item.price * quantity;
  }
  return total.toFixed(2);
}

function itemJson(i) {
  const { shopId, featured, ...rest } = i;
  return rest;
}

// Endpoints that need no login.
const open = {
  'merchant POST /login/check-login': (body) => {
    const user = data.users.find((u) => String(u.id) === String(body.userId) && u.token === body.userToken);
    if (!user) return ok({ loginResult: false });
    return ok({ loginResult: true, ...shopOf(user.shopId)?.modes });
  },
  'merchant POST /login/login-user-without-password': (body) => {
    if (body.securityCode !== md5((body.email || '') + data.settings.clientSecret)) return refuse(2, 'security code mismatch');
    const user = data.users.find((u) => u.email === body.email);
    if (!user) return refuse(1, 'no merchant user with this email');
    return ok({ merchantUserId: user.id });
  },
  'merchant POST /login/register': (body) => {
    if (!body.email || !body.name) return refuse(1, 'name and email are required');
    if (data.users.some((u) => u.email === body.email)) return refuse(3, 'email already registered');
    const user = { id: nextUserId++, shopId: 0, name: body.name, email: body.email,
      token: crypto.randomBytes(12).toString('hex'), notificationToken: body.notificationToken || '' };
    data.users.push(user);
    return ok({ userId: String(user.id), userToken: user.token, userName: user.name, userEmail: user.email });
  },
  'merchant POST /update/check-update': (body) => {
    const latest = data.latestVersion;
    const installed = body.version || '0';
    const hasCandidate = compareVersions(latest.version, installed) > 0;
    return ok({
      hasCandidate,
      newVersion: latest.version,
      appLink: hasCandidate ? latest.appLink : '',
      updateDescriptions: hasCandidate ? latest.updateDescriptions : '',
      needForceUpdate: hasCandidate && compareVersions(installed, latest.forceBelow) < 0,
      googlePlayUrl: latest.googlePlayUrl,
      appleStoreUrl: latest.appleStoreUrl,
    });
  },
};

// Endpoints for a logged-in merchant user: (user, body, query) -> reply.
const authed = {
  'merchant POST /login/logout': (user, body) => {
    if (String(body.userId) !== String(user.id) || body.userToken !== user.token) return refuse(401, 'not this user');
    user.notificationToken = '';
    return ok();
  },
  'merchant POST /my/update-location': (user, body) => {
    user.location = { lat: Number(body.lat), lng: Number(body.lng), address: body.address, city: body.city,
      state: body.state, country: body.country, zip: body.zip };
    return ok({ location: user.location });
  },
  'merchant POST /my/update-notification-token': (user, body) => {
    user.notificationToken = body.token || '';
    return ok({ token: user.notificationToken });
  },
  'merchant POST /upload/get-media-upload-info': (user, body) => {
    if (!['image', 'video'].includes(body.mediaType)) return refuse(4, 'only images and videos are taken');
    const name = `${crypto.randomBytes(6).toString('hex')}-${String(body.fileName || 'file').replace(/[^\w.-]/g, '_')}`;
    const url = data.settings.uploadBase + name;
    const fileUrl = body.requireSignedUrl === 'true' ? `${url}?signature=${md5(name + user.token)}` : url;
    uploads.set(name, null);
    return ok({ uploadUrl: url, fileUrl });
  },
  'api POST /my/check-counts': (user) => ok(counts(user.shopId)),
  'api POST /shop/info': (user, body) => {
    const shop = shopOf(body.shopId);
    if (!shop) return refuse(404, 'no such shop');
    const { modes, ...rest } = shop;
    return ok({ shop: { ...rest, providePickup: modes.pickup, provideDigitalCard: modes.digitalCard,
      provideReservation: modes.reservation } });
  },
  'api POST /shop/items': (user, body) => ok({
    items: data.items.filter((i) => i.shopId === Number(body.shopId)).map(itemJson),
    categories: data.categories.filter((c) => c.shopId === Number(body.shopId))
      .map(({ id, name, isHot }) => ({ id, name, isHot })),
  }),
  'api POST /shop/featured-items': (user, body) => ok({
    items: data.items.filter((i) => i.shopId === Number(body.shopId) && i.featured).map(itemJson),
  }),
  'shop-api POST /order/get-tabs': () => ok({ tabs: data.orderTabs }),
  'shop-api POST /reservation/get-tabs': () => ok({ tabs: data.reservationTabs }),
  'shop-api POST /order/get-paid-order-count': (user) => ok({ count: counts(user.shopId).paidOrderCount }),
  'shop-api POST /reservation/get-unconfirmed-reservation-count': (user) => ok({
    count: data.reservations.filter((r) => r.shopId === user.shopId && r.status === 'unconfirmed').length,
  }),
  'shop-api POST /cart/add-to-cart': (user, body) => {
    const item = data.items.find((i) => i.id === Number(body.itemId) && i.shopId === Number(body.shopId));
    if (!item) return refuse(404, 'no such item in this shop');
    const cart = cartOf(user, Number(body.shopId));
    cart.set(item.id, (cart.get(item.id) || 0) + Number(body.quantity || 1));
    return ok({ amount: cartAmount(cart) });
  },
  'shop-api POST /cart/update-cart': (user, body) => {
    const cart = cartOf(user, Number(body.shopId));
    return ok({ amount: cartAmount(cart),
      cartItemIdsAndQuantities: [...cart].map(([itemId, quantity]) => ({ itemId, quantity })) });
  },
  'shop-api GET /payment/update-payment-status': (user, body, query) => {
    const order = data.orders.find((o) => String(o.id) === query.get('orderId') && o.shopId === user.shopId);
    if (!order) return refuse(404, 'no such order');
    order.status = 'paid';
    io.to(`shop:${order.shopId}`).emit('order_update', { code: 0, msg: '', data: { orderId: order.id, status: order.status } });
    return ok({ orderId: order.id, status: order.status });
  },
};

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'https://stub');
  const host = (req.headers.host || '').split(':')[0].replace(/\.shop\.example$|\.example$/, '');
  const raw = await readBody(req);
  const send = (status, reply, type = 'application/json') => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(type === 'application/json' ? JSON.stringify(reply) : reply);
  };
  const file = url.pathname.startsWith('/upload/files/') ? decodeURIComponent(url.pathname.slice(14)) : null;
  if (file !== null && host === 'merchant') {
    if (req.method === 'PUT' && uploads.has(file)) {
      uploads.set(file, { type: req.headers['content-type'] || 'application/octet-stream', bytes: raw });
      return send(200, ok());
    }
    const stored = uploads.get(file);
    if (req.method === 'GET' && stored) return send(200, stored.bytes, stored.type);
    return send(404, refuse(404, 'no such upload'));
  }
  let body = {};
  if (raw.length) {
    try { body = JSON.parse(raw.toString('utf8')); } catch (e) { return send(400, refuse(400, 'body is not JSON')); }
  }
  const key = `${host} ${req.method} ${url.pathname}`;
  console.log(key, url.search);
  if (open[key]) return send(200, open[key](body));
  if (authed[key]) {
    const user = authUser(url.searchParams);
    return send(200, user ? authed[key](user, body, url.searchParams) : refuse(401, 'not logged in'));
  }
  return send(404, refuse(404, `no endpoint ${key}`));
}

const server = https.createServer({
  pfx: fs.readFileSync(path.join(__dirname, 'tls', 'server.p12')),
  passphrase: 'changeit',
}, (req, res) => handle(req, res).catch((e) => {
  res.writeHead(500, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(refuse(500, e.message)));
}));

const io = new Server(server);
io.on('connection', (socket) => {
  socket.on('merchant/login', (json) => {
    const login = typeof json === 'string' ? JSON.parse(json) : json;
    const user = data.users.find((u) => String(u.id) === String(login.merchantUserId) && u.token === login.token);
    if (!user || String(user.shopId) !== String(login.shopId)) {
      socket.emit('login_failed', { code: 401, msg: 'not logged in', data: {} });
      return;
    }
    socket.join(`shop:${user.shopId}`);
    socket.emit('login_success', { code: 0, msg: '', data: { shopId: user.shopId } });
  });
});

const port = Number(process.env.STUB_PORT || 443);
server.listen(port, '127.0.0.1', () => console.log(`stub server on https://127.0.0.1:${port}`));
