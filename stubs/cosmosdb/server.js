// Stands in for Cosmos DB: @vercel/cosmosdb-server over HTTPS on localhost, with the certificate that start.sh makes.
const { readFileSync } = require("fs");
const { createHttpsServer } = require("@vercel/cosmosdb-server");
const Ranges = require("@vercel/cosmosdb-server/lib/account/partition-key-ranges").default;

// The client reads the ids of partition key ranges as strings
const create = Ranges.prototype.create;
Ranges.prototype.create = function (data) {
  return create.call(this, { ...data, id: String(data.id) });
};

const port = parseInt(process.env.COSMOS_PORT || "8081", 10);
const server = createHttpsServer({ key: readFileSync(`${__dirname}/localhost.key`), cert: readFileSync(`${__dirname}/localhost.crt`) });
// The account answer names this host, which the client follows: localhost, the certificate's name
server.address = () => ({ address: "localhost", port });
server.listen(port, "127.0.0.1", () => console.log(`Cosmos DB stand-in at https://localhost:${port}`));
